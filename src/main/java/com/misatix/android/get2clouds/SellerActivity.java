/*
 * An Android screen where a user builds a seller profile and manages their list of offered
 * services. The profile lives in one JSON object, loaded from the default shared preferences and
 * edited in place. Each add, remove or text handler changes both a row of views and the matching
 * JSON field, then stamps "lastmodified". The form runs in parts: isPart0OK and isPart1OK must
 * pass before onContinue1 and onContinue2 move on. onContinue2 writes the JSON back to preferences
 * and may upload it through the static SendHttpsRequest helper. onResume refreshes the service
 * list on a worker thread and rebuilds its rows on the UI thread.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an OnTouchListener it hides the soft keyboard when the top layout is touched. As a
 * TextWatcher it is the shared watcher for the first name, last name, description and website
 * fields. Every handler below works on the one sellerProfile object, so the order of entries in
 * its JSON arrays must match the order of the on-screen rows.
 */
@SuppressWarnings("deprecation")
public class SellerActivity extends AppCompatActivity implements View.OnTouchListener, TextWatcher {

    /**
     * Maps language keys to display names, read from the raw languages resource in onCreate. The
     * iteration order of its keys is what links language spinner positions to keys: position n is
     * the n-th key. It stays null if reading or parsing the resource fails.
     */
    public JSONObject langNames = null;
    /**
     * Stored language levels are spinner positions 1 to 4, so a stored level L is shown with
     * languagelevelIds[L - 1]. For example "key:3" displays the third string here.
     */
    public static final int languagelevelIds[] = {R.string.levelBasic, R.string.levelConversational, R.string.levelFluent, R.string.levelNative};
    /**
     * Skill levels are stored as spinner positions 1 to 3 and shown with skilllevelIds[level - 1].
     * For example, a skill stored with level 1 gets the first string.
     */
    public static final int skilllevelIds[] = {R.string.levelBeginner, R.string.levelIntermediate, R.string.levelExpert};
    /**
     * Chooses which cached preference values are shown as the display name and picture: the keys
     * with the "Add" suffix when true, the plain keys when false. onContinue2 copies it into the
     * profile as "issecondaryprofile".
     */
    public boolean isSecondaryProfile;
    /**
     * The profile being edited, shared by every handler in this activity. Array entries are plain
     * strings in fixed formats: "key:level" for languages and skills, "a|b|c|d|e" for education,
     * "a|b|c" for certificates, and category keys for occupations.
     */
    public JSONObject sellerProfile;
    /**
     * Written by the worker thread in updateServiceList and read on the UI thread and by onDone.
     * It is null until the first refresh has finished.
     */
    public JSONArray services;
    /**
     * Comes from the "type" intent extra and defaults to 0. Any non-zero value labels the list as
     * mini jobs and relaxes the part-two requirements. The value 1 limits the service list to the
     * last top-level category.
     */
    public int type;
    /**
     * Stays false while onCreate fills the watched fields from the stored profile, so loading old
     * values does not count as an edit. It is set true as the last step of onCreate. After that,
     * every text change pushes "lastmodified" forward.
     */
    public boolean userInControl = false;

    /**
     * Sends a request to the service and returns its status and body. The loop repeats the call
     * after the first 401, with App swapping the server account, and after the first 403 for which a new
     * access key is obtained. 403 and 406 show a message and return; any other status returns
     * right away.
     */
    public static App.HttpsResponse SendHttpsRequest(String url, byte[] request, ByteArrayOutputStream request_ba) throws Exception
    {
        // Permits only one access key renewal per call. A 403 that comes after the key was already
        // replaced skips renewal and goes straight to the error message path.
        boolean accessKeyVerificationAdded = false;
        App.HttpsResponse ret = new App.HttpsResponse();

        // A URL that already carries one of the two default access keys gets no phone number and
        // no personal key. Any other URL needs both. If either is missing, the method returns 403
        // without making a network call, so callers get the same status as a refusal from the
        // server.
        if (!url.contains("accesskey="+App.mDefaultAccesskey1) && !url.contains("accesskey="+App.mDefaultAccesskey2)) {
            if (!url.contains("phonenumber=")) {
                String phonenumber = App.XMPPGlobals.getMyXmppPhoneNr();
                if (phonenumber == null || phonenumber.length() == 0) {
                    ret.statusCode = 403;
                    return ret;
                }
                // The separator depends on whether a query string exists. A URL with no "?" gets
                // "?phonenumber=…". A URL such as "…?seller=x&all=1" gets "&phonenumber=…". The
                // same rule is used for every parameter added below.
                url += (url.contains("?") ? "&" : "?") + "phonenumber=" + phonenumber;
            }
            if (!url.contains("accesskey=")) {
                String accessKey = App.XMPPGlobals.getMyAccesskey();
                if (accessKey == null || accessKey.length() == 0) {
                    ret.statusCode = 403;
                    return ret;
                }
                url += (url.contains("?") ? "&" : "?") + "accesskey=" + accessKey;
            }
        }
        // The device id and version code are added unless the caller already put them in, so a URL
        // that was built earlier is not extended a second time.
        if (!url.contains("deviceid=")) {
            url += (url.contains("?") ? "&" : "?") + "deviceid=" + XMPPPhonenumber.getAppDeviceId();
        }
        if (!url.contains("vc=")) {
            url += (url.contains("?") ? "&" : "?") + "vc=" + App.mVersionCode;
        }

        // Allows only one retry after a 401. A second 401 reaches the last else branch, which
        // leaves the loop with that status and no data.
        boolean accountSwapped = false;
        do {
            // Every pass opens a new connection, because the URL may have changed (a replaced
            // access key) and a connection that has already returned a response is not sent again.
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);

            urlConnection.setDoInput(true); // we need to read response from server
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // Connect and read each time out after 7 seconds. A timeout throws out of this method
            // to the caller's catch block, which is where the callers in this activity show their
            // "no internet" toast.
            urlConnection.setConnectTimeout(7000);
            urlConnection.setReadTimeout(7000);

            String userString = App.getContext().getPackageName();
            // Built from the last dot-separated part of the package name, the version code and the
            // system http.agent property. With this package the agent starts with "get2clouds/"
            // and the version code.
            String user = userString.substring(userString.lastIndexOf('.') + 1) + "/" + App.mVersionCode + " " + System.getProperty("http.agent");
            urlConnection.setRequestProperty("User-Agent", user);

            // The credential pair is read again on every pass, so a retry after a 401 uses
            // whatever pair is current after the swap. Base64.DEFAULT ends its output with a line
            // break, which trim removes before the value goes into the header.
            String f45806UsernamePassword = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(f45806UsernamePassword.getBytes(), Base64.DEFAULT).trim());

            // Any body makes this a form-encoded POST. When both a byte array and a stream are
            // given, only the byte array is sent.
            if (request != null || request_ba != null) {
                // POST
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (request != null) {
                    // The body stream is closed before getResponseCode below, which sends the
                    // request and waits for the status line.
                    BufferedOutputStream outputs = new BufferedOutputStream(urlConnection.getOutputStream());
                    outputs.write(request);
                    outputs.flush();
                    outputs.close();
                }
                else if (request_ba != null) {
                    // writeTo copies all the bytes buffered in the ByteArrayOutputStream straight
                    // into the connection's output stream.
                    request_ba.writeTo(urlConnection.getOutputStream());
                }
            } else {
                // GET
                urlConnection.setRequestMethod("GET");
                // Tags this thread's socket traffic with the thread id so that Android's network
                // statistics can tell it apart. This is done only on the GET path.
                TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
                urlConnection.connect();
            }
            ret.statusCode = urlConnection.getResponseCode();
            if (ret.statusCode == HttpURLConnection.HTTP_OK) {
                // A content length of -1 means the server did not declare a length. In that case
                // the body is read in 16 KiB chunks until end of stream, and the chunks are joined
                // in a growing buffer.
                int length = urlConnection.getContentLength();
                if (length == -1) {
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    final byte[] temp = new byte[16384];
                    InputStream s = urlConnection.getInputStream();
                    int read;
                    while ((read = s.read(temp)) != -1) {
                        if ( read > 0 ) buffer.write(temp, 0, read);
                    }
                    s.close();
                    buffer.close();
                    ret.retData = buffer.toByteArray();
                } else {
                    // With a declared length, an array of exactly that size is filled by repeated
                    // reads, because one read may return fewer bytes than asked for. If the stream
                    // ends early, the rest of the array stays zero.
                    ret.retData = new byte[length];
                    BufferedInputStream inputs = new BufferedInputStream(urlConnection.getInputStream());
                    int offset = 0;
                    while ( offset < ret.retData.length ) {
                        int read = inputs.read(ret.retData, offset, ret.retData.length-offset);
                        if ( read < 0 ) {
                            break;
                        }
                        offset += read;
                    }
                    inputs.close();
                }
                // On 200 this leaves the loop, and the method returns the status together with the
                // body bytes.
                break;
            } else if (ret.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED /*401*/ && !accountSwapped) {
                // switch to the other server account and repeat the call once
                App.swapFunction45806ServerAccounts(f45806UsernamePassword);
                // After swapping the account, the loop runs again with the same URL and body.
                accountSwapped = true;
            } else if (ret.statusCode == HttpURLConnection.HTTP_FORBIDDEN /*403*/ ||
                    ret.statusCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE /*406*/) {
                // Key renewal is tried only on the first 403 and only when the URL has an
                // "accesskey=" parameter. Otherwise, or when renewal yields no key, the error body
                // is read and shown.
                if (ret.statusCode == HttpURLConnection.HTTP_FORBIDDEN && !accessKeyVerificationAdded) {
                    int pos = url.indexOf("accesskey=");
                    if (pos != -1) {
                        // the access key is the 32 characters after "accesskey="
                        String oldKey = url.substring(pos + 10, pos + 42);
                        // An empty result means no new key was obtained, and the code falls
                        // through to the error handling below.
                        String key = XMPPPhonenumber.changeAccessKey(oldKey);
                        if (key.length() > 0) {
                            // key update requires to repeat the call
                            url = url.replace("accesskey="+oldKey, "accesskey="+key);
                            accessKeyVerificationAdded = true;
                            continue;
                        }
                    }
                }
                // The error body is read line by line from the error stream. Reading stops at the
                // end of the stream or at the first empty line, and each line kept is followed by
                // "\n".
                InputStreamReader isr = new InputStreamReader( urlConnection.getErrorStream() );
                BufferedReader bufReader = new BufferedReader(isr, 8*1024);
                String resp = "";
                while (true) {
                    String line = bufReader.readLine();
                    if (line == null || line.length() <= 0 ) {
                        break;
                    }
                    resp += line+"\n";
                }
                bufReader.close();
                // A 403 gets the authorization-failed text and a 406 gets the generic error text.
                // The branches below then decide how the message is shown, based on how the body
                // starts.
                String msg = (ret.statusCode == HttpURLConnection.HTTP_FORBIDDEN)
                        ? App.getContext().getString(R.string.authorizationFailed)
                        : App.getContext().getString(R.string.error);
                // The body prefixes "number_not_found" and "contact_deleted" are checked only on a
                // 403. They show a toast without a log, then prompt for a phone number. The prompt
                // is skipped while the current activity name starts with XMPPAlert or
                // MessSettings, or while an auth code dialog is waiting, so prompts do not stack.
                if (ret.statusCode == HttpURLConnection.HTTP_FORBIDDEN && (resp.startsWith("number_not_found") ||
                        resp.startsWith("contact_deleted"))) {
                    ToastActivity.ShowToastSendNoLog(msg, ret.statusCode);
                    if (!App.getCurrentActivity().startsWith("XMPPAlert") && !App.getCurrentActivity().startsWith("MessSettings") && XMPPPhonenumber.mWaitForAuthCodeDialog == null) {
                        XMPPAlertActivity.ShowAlertAndOpenPhoneNumberSettings(App.getContext().getResources().getString(R.string.pleaseEnterPhonenumberInSettings));
                    }
                } else if (resp.startsWith("send_no_log_to_nos")) {
                    ToastActivity.ShowToastSendNoLog(msg, ret.statusCode);
                } else {
                    // Any other error body goes into the toast together with the request URL and a
                    // stack trace.
                    resp = url + "\nresonse: " + resp + "\ntrace: " + App.XMPPGlobals.getStackTrace();
                    ToastActivity.ShowToast(msg, ret.statusCode, resp);
                }
                // The return value carries only the 403 or 406 status. retData is left unset.
                return ret;
            } else {
                // Any other status, such as a server error or a second 401, ends the loop with
                // that status and no body.
                break;
            }
        } while (true);

        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // App keeps the current activity. SendHttpsRequest reads it to decide whether the phone
        // number prompt may open.
        App.setCurrentActivity(this);

        // The insets listener is attached again on every start. Replacing the listener is harmless
        // because each view holds only one.
        fixEdge2Edge();
    }

    /**
     * From Android 11 (API 30) on, the layout with id "top" is padded by the system bar insets on
     * all four sides, so its content does not sit under the status or navigation bar. The insets
     * are returned unconsumed, so child views still receive them.
     */
    public void fixEdge2Edge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                View.OnApplyWindowInsetsListener listener = new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                        Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                        return windowInsets;
                    }
                };
                top.setOnApplyWindowInsetsListener(listener);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.seller);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        LinearLayout top = findViewById(R.id.top);
        top.setOnTouchListener(this);

        // A type of 0 labels the section as services. Any other value labels it as mini jobs.
        type = getIntent().getIntExtra("type", 0);
        TextView serviceLabel = findViewById(R.id.serviceLabel);
        serviceLabel.setText(type == 0 ? R.string.services : R.string.minijob);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // A missing preference gives "{}", and a corrupt one is replaced by an empty object, so
        // sellerProfile is never null after this point.
        String json = preferences.getString("sellerProfile", "{}");
        try {
            sellerProfile = new JSONObject(json);
        } catch (Exception e) {
            sellerProfile = new JSONObject();
        }
        List<String> spinnerArray = new ArrayList<String>();
        try {
            // The language list is read with a single read call into an 8192-byte buffer, so at
            // most that many bytes are taken from the resource.
            byte buffer[] = new byte[8192];
            InputStream istr = getResources().openRawResource(R.raw.languages);
            istr.read(buffer);
            istr.close();
            String sLangNames = new String(buffer);
            langNames = new JSONObject(sLangNames);
            // Entry 0 is a prompt, not a language, so spinner position n stands for the n-th key
            // of langNames.
            spinnerArray.add(getString(R.string.selectLanguage));
            for (Iterator<String> iter = langNames.keys(); iter.hasNext(); /**/) {
                String key = iter.next();
                spinnerArray.add(langNames.getString(key));
            }
        } catch (Exception e) {
        }
        Spinner languageSpinner = findViewById(R.id.language);
        ArrayAdapter languageAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item,
                spinnerArray);
        languageSpinner.setAdapter(languageAdapter);
        // The spinner's original background is kept so that selecting an item can remove the red
        // border that isPart0OK or isPart1OK put on the language or category spinner.
        Drawable origBg = languageSpinner.getBackground();
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                languageSpinner.setBackground(origBg);
                Spinner levelSpinner = findViewById(R.id.level);
                // Turns the selected position into a language key by stepping the key iterator
                // that many times. Position 2 yields the second key. Position 0 leaves langKey
                // null.
                Iterator<String> it = langNames.keys();
                String langKey = null;
                for (int i=position; i>0; i--) {
                    langKey = it.next();
                }
                String finalLangKey = langKey;
                // The level listener is replaced on every language selection, so it always stores
                // the language that was chosen last.
                levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Level position 0 is the prompt. A real choice is stored as
                        // "key:position", for example "key:2", which is shown with
                        // languagelevelIds[1].
                        if (position > 0) {
                            try {
                                String langLevel = finalLangKey + ":" + position;
                                JSONArray languages;
                                if (sellerProfile.has("languages")) {
                                    languages = sellerProfile.getJSONArray("languages");
                                } else {
                                    languages = new JSONArray();
                                }
                                languages.put(langLevel);
                                sellerProfile.put("languages", languages);
                                // Seconds since the epoch, shifted by the app's offset to server
                                // time. Later this value is compared with "sellerUploadTime" to
                                // decide whether an upload is due.
                                long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                                sellerProfile.put("lastmodified", lastmodified);
                                SellerActivity.this.addLanguage(langNames.getString(finalLangKey) + " (" + getString(languagelevelIds[position - 1]) + ")");
                            } catch (JSONException e) {
                            }
                            // Hides and resets both spinners. onCancelLanguage shows the add
                            // button again only while fewer than 6 language rows exist.
                            SellerActivity.this.onCancelLanguage(null);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        levelSpinner.setSelection(0);
                    }
                });
                // The level dropdown is opened 100 ms later, after the spinner has been made
                // visible, so the user picks a level right after picking a language.
                if (position > 0) {
                    levelSpinner.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            levelSpinner.performClick();
                        }
                    }, 100);
                } else {
                    // Choosing the prompt entry, including the reset in onCancelLanguage, hides
                    // the level spinner.
                    levelSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                languageSpinner.setSelection(0);
            }
        });

        // The placeholder and the four level names go into the list the adapter wraps, so items
        // added after the adapter is built still appear.
        Spinner levelSpinner = findViewById(R.id.level);
        spinnerArray = new ArrayList<String>();
        spinnerArray.add(getString(R.string.selectLevel));
        ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item,
                spinnerArray);
        for ( int i=0; i < languagelevelIds.length; i++ ) {
            spinnerArray.add(getString(languagelevelIds[i]));
        }
        levelSpinner.setAdapter(adapter);

        // Only top-level categories are listed here, after a prompt entry. The loop stops one
        // short of the end, so the last category is never offered as an occupation.
        FunctionChoiceActivity.loadCategories(false);
        MySpinner occuSpinner = findViewById(R.id.category);
        spinnerArray = new ArrayList<String>();
        spinnerArray.add(getString(R.string.selectCategory));
        if (FunctionChoiceActivity.categories != null) {
            for (int i = 0; i < FunctionChoiceActivity.categories.children.size() - 1; i++) {
                spinnerArray.add(FunctionChoiceActivity.categories.children.get(i).val);
            }
        }
        adapter = new ArrayAdapter(SellerActivity.this,
                android.R.layout.simple_spinner_item,
                spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        occuSpinner.setAdapter(adapter);
        occuSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position > 0) {
                    Spinner categorySpinner = findViewById(R.id.category);
                    categorySpinner.setBackground(origBg);
                    // Position minus one skips the prompt. Position 3, for example, opens the
                    // third top-level category.
                    Category parent = FunctionChoiceActivity.categories.children.get(position-1);
                    List<String> spinnerArray = new ArrayList<String>();
                    spinnerArray.add(getString(R.string.selectCategory));
                    for (Category child : parent.children) {
                        spinnerArray.add(child.val);
                    }
                    ArrayAdapter adapter = new ArrayAdapter(SellerActivity.this,
                            android.R.layout.simple_spinner_item,
                            spinnerArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner subcategorySpinner = findViewById(R.id.subcategory);
                    subcategorySpinner.setVisibility(View.VISIBLE);
                    subcategorySpinner.setAdapter(adapter);
                    subcategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            if (position > 0) {
                                // The child's key is stored, not its display text. The display
                                // name is built from the parent and child names for the new row
                                // only.
                                Category child = parent.children.get(position-1);
                                String occupation = child.key;
                                try {
                                    JSONArray occupations;
                                    if (sellerProfile.has("occupation")) {
                                        occupations = sellerProfile.getJSONArray("occupation");
                                    } else {
                                        occupations = new JSONArray();
                                    }
                                    int i;
                                    // Scans for an equal key. If i reaches the array length, the
                                    // key is new. A duplicate is skipped without any message, and
                                    // the spinners are reset as usual.
                                    for (i = 0; i < occupations.length(); i++) {
                                        if (occupations.get(i).toString().equals(occupation)) {
                                            // already in the list
                                            break;
                                        }
                                    }
                                    if (i >= occupations.length()) {
                                        occupations.put(occupation);
                                        sellerProfile.put("occupation", occupations);
                                        long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                                        sellerProfile.put("lastmodified", lastmodified);
                                        SellerActivity.this.addOccupation(parent.val + " / " + child.val);
                                    }
                                } catch (JSONException e) {
                                }
                                // Hides both category spinners. The add button returns only while
                                // fewer than 8 occupation rows exist.
                                SellerActivity.this.onCancelOccu(null);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            subcategorySpinner.setSelection(0);
                        }
                    });
                    // Opens the subcategory dropdown 100 ms after it has been made visible and
                    // given its new adapter.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            subcategorySpinner.performClick();
                        }
                    }, 100);
                } else {
                    // Choosing the category prompt hides the subcategory spinner.
                    Spinner subcategorySpinner = findViewById(R.id.subcategory);
                    subcategorySpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                occuSpinner.setSelection(0);
            }
        });

        // The skill level spinner gets a prompt followed by the three skill levels, so position p
        // matches skilllevelIds[p - 1].
        Spinner skillLevelSpinner = findViewById(R.id.skillLevel);
        spinnerArray = new ArrayList<String>();
        spinnerArray.add(getString(R.string.selectLevel));
        for ( int i=0; i < skilllevelIds.length; i++ ) {
            spinnerArray.add(getString(skilllevelIds[i]));
        }
        adapter = new ArrayAdapter(SellerActivity.this,
                android.R.layout.simple_spinner_item,
                spinnerArray);
        skillLevelSpinner.setAdapter(adapter);
        // The watchers that reject separator characters are registered once, before any stored
        // value is shown.
        addInputWatchers();

        // Declared outside the try block because the decision to collapse into view mode, further
        // below, depends on it.
        JSONArray educations = null;
        try {
            JSONArray occupations;
            // A missing array is treated as empty, so the row count and add button limit below
            // still apply.
            if (sellerProfile.has("occupation")) {
                occupations = sellerProfile.getJSONArray("occupation");
            } else {
                occupations = new JSONArray();
            }
            for (int i = 0; i < occupations.length(); i++) {
                try {
                    String occupation = occupations.getString(i);
                    occupation.split("/");
                    // Stored occupation keys are paths separated by "/". Each growing prefix is
                    // translated separately. "a/b" becomes the name of "a", then " / ", then the
                    // name of "a/b". A prefix with no name appears as the text "null".
                    String[] keySeparator = occupation.split("/");

                    String keyPart = "";
                    String name = "";
                    for (String s : keySeparator) {
                        if (keyPart.length() != 0) keyPart += "/";
                        keyPart += s;
                        String translatedKey = FunctionChoiceActivity.catNames.get(keyPart);
                        if (name.length() > 0) name += " / ";
                        name += translatedKey;
                    }

                    addOccupation(name);
                } catch (JSONException e) {
                }
            }
            Button addOccu = findViewById(R.id.addOccu);
            // No more than 8 occupations can be added. This limit matches the check in
            // onCancelOccu.
            addOccu.setVisibility((occupations.length() < 8) ? View.VISIBLE : View.GONE);

            JSONArray languages;
            if (sellerProfile.has("languages")) {
                languages = sellerProfile.getJSONArray("languages");
            } else {
                languages = new JSONArray();
            }
            // A malformed entry, such as a missing ":" part or a level that is not a number, is
            // skipped.
            for (int i = 0; i < languages.length(); i++) {
                try {
                    String[] parts = languages.getString(i).split(":");
                    // For example "key:3" is shown as the language's display name followed by the
                    // third level string in brackets.
                    addLanguage(langNames.getString(parts[0]) + " (" + getString(languagelevelIds[Integer.parseInt(parts[1])-1]) + ")");
                } catch (Exception e) {
                }
            }
            Button addLanguage = findViewById(R.id.addLanguage);
            // No more than 6 languages can be added. This limit matches the check in
            // onCancelLanguage.
            addLanguage.setVisibility((languages.length() < 6) ? View.VISIBLE : View.GONE);

            JSONArray skills;
            if (sellerProfile.has("skills")) {
                skills = sellerProfile.getJSONArray("skills");
            } else {
                skills = new JSONArray();
            }
            for (int i = 0; i < skills.length(); i++) {
                try {
                    String[] parts = skills.getString(i).split(":");
                    // Skills are stored as "name:level". The skill name watcher rejects ":" so
                    // that the split yields the name and the level.
                    addSkill(parts[0] + " (" + getString(skilllevelIds[Integer.parseInt(parts[1])-1]) + ")");
                } catch (Exception e) {
                }
            }
            Button addSkill = findViewById(R.id.addSkill);
            // No more than 8 skills can be added.
            addSkill.setVisibility((skills.length() < 8) ? View.VISIBLE : View.GONE);

            if (sellerProfile.has("education")) {
                educations = sellerProfile.getJSONArray("education");
            } else {
                educations = new JSONArray();
            }
            for (int i = 0; i < educations.length(); i++) {
                try {
                    // Education entries hold five fields split on a literal "|" (escaped, since
                    // split takes a regex). "a|b|c|d|e" is shown as "a - b", then "c d", then "e"
                    // on indented lines.
                    String[] parts = educations.getString(i).split("\\|");
                    addEducation(parts[0] + " - " + parts[1] + "\n  " + parts[2] + " " + parts[3] + "\n  " + parts[4]);
                } catch (Exception e) {
                }
            }
            Button addEdu = findViewById(R.id.addEdu);
            // No more than 3 education entries can be added.
            addEdu.setVisibility((educations.length() < 3) ? View.VISIBLE : View.GONE);

            JSONArray certificates;
            if (sellerProfile.has("certificates")) {
                certificates = sellerProfile.getJSONArray("certificates");
            } else {
                certificates = new JSONArray();
            }
            for (int i = 0; i < certificates.length(); i++) {
                try {
                    String[] parts = certificates.getString(i).split("\\|");
                    // Certificate entries hold three fields. They are shown as the second field, a
                    // space, the first field, and then the third field on an indented line.
                    addCertificate(parts[1] + " " + parts[0] + "\n  " + parts[2]);
                } catch (Exception e) {
                }
            }
            Button addCert = findViewById(R.id.addCert);
            // No more than 3 certificates can be added.
            addCert.setVisibility((certificates.length() < 3) ? View.VISIBLE : View.GONE);

            EditText firstName = findViewById(R.id.firstName);
            if (sellerProfile.has("firstname")) {
                firstName.setText(sellerProfile.getString("firstname"));
            }
            // The shared watcher is added only after the stored text is in place, so loading it
            // does not clear borders or change "lastmodified".
            firstName.addTextChangedListener(this);

            EditText lastName = findViewById(R.id.lastName);
            if (sellerProfile.has("lastname")) {
                lastName.setText(sellerProfile.getString("lastname"));
            }
            lastName.addTextChangedListener(this);

            // True only when the key exists and holds true. Any other case means the primary
            // profile.
            isSecondaryProfile = (sellerProfile.has("issecondaryprofile") && sellerProfile.getBoolean("issecondaryprofile"));

            EditText nosID = findViewById(R.id.displayName);
            String profileImage;
            ImageView iv = findViewById(R.id.profilePicture);
            if (isSecondaryProfile) {
                // The display name and picture come from cached preferences. Which keys are used
                // depends on the profile kind.
                profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
                nosID.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppNameAdd"));
            } else {
                profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
                nosID.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
            }
            // An empty or missing image name shows the bundled default picture.
            if (profileImage == null || profileImage.length() <= 0) {
                // show a default profile picture
                iv.setImageResource(R.drawable.user_profile);
            } else {
                // The stored image value is a file name inside the app's private files directory.
                String path = App.getContext().getFilesDir().getPath() + File.separator + profileImage;
                File file = new File(path);
                iv.setImageURI(Uri.fromFile(new File(path)));
            }

            Button profileButton = findViewById(R.id.profileButton);
            // The profile switch button is shown when the secondary profile is active or an
            // additional phone number is stored.
            profileButton.setVisibility((isSecondaryProfile || App.XMPPGlobals.getMyXmppPhoneNrAdd().length() > 0) ? View.VISIBLE : View.GONE);

            EditText description = findViewById(R.id.description);
            if (sellerProfile.has("description")) {
                description.setText(sellerProfile.getString("description"));
            }
            TextView descriptionChars = findViewById(R.id.descriptionChars);
            // Shows the current length against the limit of 600. afterTextChanged keeps this
            // counter up to date.
            descriptionChars.setText(description.getText().length() + " / " + 600);
            description.addTextChangedListener(this);

            EditText website = findViewById(R.id.website);
            if (sellerProfile.has("website")) {
                website.setText(sellerProfile.getString("website"));
            }
            website.addTextChangedListener(this);
        } catch (Exception e) {
        }

        EditText firstName = findViewById(R.id.firstName);
        // A profile that already has a first name, plus education or a non-zero type, opens in
        // view mode. All parts show at once, the continue buttons are hidden, and each section
        // becomes read-only until its edit button is pressed.
        if (firstName.getText().length() > 0 && (educations.length() > 0 || type > 0)) {
            Button continue1 = findViewById(R.id.continue1);
            continue1.setVisibility(View.GONE);
            Button continue2 = findViewById(R.id.continue2);
            continue2.setVisibility(View.GONE);
            LinearLayout part2 = findViewById(R.id.part2);
            part2.setVisibility(View.VISIBLE);
            LinearLayout part3 = findViewById(R.id.part3);
            part3.setVisibility(View.VISIBLE);

            Button editFullName = findViewById(R.id.editFullName);
            editFullName.setVisibility(View.VISIBLE);
            TextView promoteFullName = findViewById(R.id.promoteFullName);
            promoteFullName.setVisibility(View.GONE);
            // TYPE_NULL stops the soft keyboard from editing the field, which makes it read-only
            // until onEditFullName switches it back to text.
            firstName.setInputType(InputType.TYPE_NULL);
            EditText lastName = findViewById(R.id.lastName);
            lastName.setInputType(InputType.TYPE_NULL);
            Button editDescription = findViewById(R.id.editDescription);
            editDescription.setVisibility(View.VISIBLE);
            EditText description = findViewById(R.id.description);
            description.setInputType(InputType.TYPE_NULL);
            LinearLayout countDescription = findViewById(R.id.countDescription);
            countDescription.setVisibility(View.GONE);
            Button editLanguages = findViewById(R.id.editLanguages);
            editLanguages.setVisibility(View.VISIBLE);
            TextView promoteLanguage = findViewById(R.id.promoteLanguage);
            promoteLanguage.setVisibility(View.GONE);
            Button addLanguage = findViewById(R.id.addLanguage);
            addLanguage.setVisibility(View.GONE);
            LinearLayout languages = findViewById(R.id.languages);
            for (int i = 0; i < languages.getChildCount(); i++) {
                LinearLayout l = (LinearLayout) languages.getChildAt(i);
                // Every row built by the add methods holds the text at child 0 and the delete
                // button at child 1. The delete buttons are hidden in view mode.
                ImageButton b = (ImageButton) l.getChildAt(1);
                b.setVisibility(View.GONE);
            }
            Button editOccupation = findViewById(R.id.editOccupation);
            editOccupation.setVisibility(View.VISIBLE);
            Button addOccu = findViewById(R.id.addOccu);
            addOccu.setVisibility(View.GONE);
            LinearLayout occupation = findViewById(R.id.occupation);
            for (int i = 0; i < occupation.getChildCount(); i++) {
                LinearLayout l = (LinearLayout) occupation.getChildAt(i);
                ImageButton b = (ImageButton) l.getChildAt(1);
                b.setVisibility(View.GONE);
            }
            Button editSkills = findViewById(R.id.editSkills);
            editSkills.setVisibility(View.VISIBLE);
            TextView promoteSkills = findViewById(R.id.promoteSkills);
            promoteSkills.setVisibility(View.GONE);
            Button addSkill = findViewById(R.id.addSkill);
            addSkill.setVisibility(View.GONE);
            LinearLayout skills = findViewById(R.id.skills);
            for (int i = 0; i < skills.getChildCount(); i++) {
                LinearLayout s = (LinearLayout) skills.getChildAt(i);
                ImageButton b = (ImageButton) s.getChildAt(1);
                b.setVisibility(View.GONE);
            }
            Button editEdu = findViewById(R.id.editEdu);
            editEdu.setVisibility(View.VISIBLE);
            TextView promoteEdu = findViewById(R.id.promoteEdu);
            promoteEdu.setVisibility(View.GONE);
            Button addEdu = findViewById(R.id.addEdu);
            addEdu.setVisibility(View.GONE);
            LinearLayout education = findViewById(R.id.education);
            for (int i = 0; i < education.getChildCount(); i++) {
                LinearLayout edu = (LinearLayout) education.getChildAt(i);
                ImageButton b = (ImageButton) edu.getChildAt(1);
                b.setVisibility(View.GONE);
            }
            Button editCertificate = findViewById(R.id.editCertificate);
            editCertificate.setVisibility(View.VISIBLE);
            TextView promoteCertificate = findViewById(R.id.promoteCertificate);
            promoteCertificate.setVisibility(View.GONE);
            Button addCert = findViewById(R.id.addCert);
            addCert.setVisibility(View.GONE);
            LinearLayout certificates = findViewById(R.id.certificates);
            for (int i = 0; i < certificates.getChildCount(); i++) {
                LinearLayout cert = (LinearLayout) certificates.getChildAt(i);
                ImageButton b = (ImageButton) cert.getChildAt(1);
                b.setVisibility(View.GONE);
            }
            Button editWebsite = findViewById(R.id.editWebsite);
            editWebsite.setVisibility(View.VISIBLE);
            TextView promoteWebsite = findViewById(R.id.promoteWebsite);
            promoteWebsite.setVisibility(View.GONE);
            EditText website = findViewById(R.id.website);
            // In view mode the website field is shown only when it has text.
            website.setVisibility((website.getText().length() > 0) ? View.VISIBLE : View.GONE);
            website.setInputType(InputType.TYPE_NULL);
        }

        TextView payoutText = findViewById(R.id.payoutText);

        // Only the radio listeners store the payout choice. The bank preference is a flag whose
        // absence means Bitcoin.
        RadioButton bitcoinButton = findViewById(R.id.radioBitcoin);
        bitcoinButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Checking Bitcoin removes the bank flag instead of writing false, which
                    // matches the default of false read below.
                    preferences.edit().remove("payoutPreferBank").apply();
                    payoutText.setText(R.string.promotePayoutBitcoin);
                }
            }
        });

        RadioButton bankButton = findViewById(R.id.radioBank);
        bankButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    preferences.edit().putBoolean("payoutPreferBank", true).apply();
                    payoutText.setText(R.string.promotePayoutBank);
                    String name = preferences.getString("bankAccountName", "");
                    // Choosing bank transfer with no stored account name of at least 2 characters
                    // opens the bank form in config-only mode.
                    if (name.length() < 2) {
                        Intent i = new Intent(App.getContext(), PayoutBankActivity.class);
                        i.putExtra("configOnly", true);
                        startActivity(i);
                    }
                } else {
                    // When the bank button becomes unchecked, every stored bank field is removed
                    // in one edit.
                    preferences.edit().remove("bankAccountName")
                            .remove("bankAccountZIP")
                            .remove("bankRoutingNumber")
                            .remove("bankName")
                            .remove("bankAccountNumber")
                            .remove("bankIBAN")
                            .apply();
                }
            }
        });
        // setChecked fires the listeners above, so restoring a bank choice runs the account-name
        // check again and may open the bank form on entry.
        boolean prefersBankTransfer = preferences.getBoolean("payoutPreferBank", false);
        if (prefersBankTransfer) {
            bankButton.setChecked(true);
        } else {
            bitcoinButton.setChecked(true);
        }

        // From here on, text changes count as user edits and push "lastmodified" forward.
        userInControl = true;
    }

    public void onEditFullName(View view) {
        TextView promoteFullName = findViewById(R.id.promoteFullName);
        // The visibility of the promote hint is the open or closed state. Each call flips it, and
        // the input type and keyboard follow it.
        boolean open = (promoteFullName.getVisibility() == View.GONE);
        promoteFullName.setVisibility(open ? View.VISIBLE : View.GONE);
        EditText firstName = findViewById(R.id.firstName);
        // TYPE_CLASS_TEXT makes both name fields editable. TYPE_NULL makes them read-only again.
        int type = open ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL;
        firstName.setInputType(type);
        EditText lastName = findViewById(R.id.lastName);
        lastName.setInputType(type);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (open) {
            firstName.requestFocus();
            imm.showSoftInput(firstName, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(lastName.getWindowToken(), 0);
        }
    }

    public void onEditDescription(View view) {
        LinearLayout countDescription = findViewById(R.id.countDescription);
        // The visibility of the character counter row is the open or closed state of the
        // description editor.
        boolean open = (countDescription.getVisibility() == View.GONE);
        countDescription.setVisibility(open ? View.VISIBLE : View.GONE);
        EditText description = findViewById(R.id.description);
        int type = open ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL;
        description.setInputType(type);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (open) {
            description.requestFocus();
            imm.showSoftInput(description, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
        }
    }

    public void onEditLanguages(View view) {
        TextView promoteLanguage = findViewById(R.id.promoteLanguage);
        // Opening shows the hint, the add button and every row's delete button. Closing hides all
        // three.
        boolean open = (promoteLanguage.getVisibility() == View.GONE);
        promoteLanguage.setVisibility(open ? View.VISIBLE : View.GONE);
        Button addLanguage = findViewById(R.id.addLanguage);
        addLanguage.setVisibility(open ? View.VISIBLE : View.GONE);
        LinearLayout languages = findViewById(R.id.languages);
        for (int i = 0; i < languages.getChildCount(); i++) {
            LinearLayout l = (LinearLayout) languages.getChildAt(i);
            ImageButton b = (ImageButton) l.getChildAt(1);
            b.setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    public void onEditOccupation(View view) {
        Button addOccu = findViewById(R.id.addOccu);
        // This section has no hint, so the add button's own visibility is the state being flipped.
        boolean open = (addOccu.getVisibility() == View.GONE);
        addOccu.setVisibility(open ? View.VISIBLE : View.GONE);
        LinearLayout occupation = findViewById(R.id.occupation);
        for (int i = 0; i < occupation.getChildCount(); i++) {
            LinearLayout l = (LinearLayout) occupation.getChildAt(i);
            ImageButton b = (ImageButton) l.getChildAt(1);
            b.setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    public void onEditSkills(View view) {
        TextView promoteSkills = findViewById(R.id.promoteSkills);
        // The skill hint's visibility is the state. The add button and the row delete buttons
        // follow it.
        boolean open = (promoteSkills.getVisibility() == View.GONE);
        promoteSkills.setVisibility(open ? View.VISIBLE : View.GONE);
        Button addSkill = findViewById(R.id.addSkill);
        addSkill.setVisibility(open ? View.VISIBLE : View.GONE);
        LinearLayout skills = findViewById(R.id.skills);
        for (int i = 0; i < skills.getChildCount(); i++) {
            LinearLayout s = (LinearLayout) skills.getChildAt(i);
            ImageButton b = (ImageButton) s.getChildAt(1);
            b.setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    public void onEditEdu(View view) {
        TextView promoteEdu = findViewById(R.id.promoteEdu);
        // The education hint's visibility is the state. The add button and the row delete buttons
        // follow it.
        boolean open = (promoteEdu.getVisibility() == View.GONE);
        promoteEdu.setVisibility(open ? View.VISIBLE : View.GONE);
        Button addEdu = findViewById(R.id.addEdu);
        addEdu.setVisibility(open ? View.VISIBLE : View.GONE);
        LinearLayout education = findViewById(R.id.education);
        for (int i = 0; i < education.getChildCount(); i++) {
            LinearLayout edu = (LinearLayout) education.getChildAt(i);
            ImageButton b = (ImageButton) edu.getChildAt(1);
            b.setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    public void onEditCertificate(View view) {
        TextView promoteCertificate = findViewById(R.id.promoteCertificate);
        // The certificate hint's visibility is the state. The add button and the row delete
        // buttons follow it.
        boolean open = (promoteCertificate.getVisibility() == View.GONE);
        promoteCertificate.setVisibility(open ? View.VISIBLE : View.GONE);
        Button addCert = findViewById(R.id.addCert);
        addCert.setVisibility(open ? View.VISIBLE : View.GONE);
        LinearLayout certificates = findViewById(R.id.certificates);
        for (int i = 0; i < certificates.getChildCount(); i++) {
            LinearLayout cert = (LinearLayout) certificates.getChildAt(i);
            ImageButton b = (ImageButton) cert.getChildAt(1);
            b.setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    public void onEditWebsite(View view) {
        TextView promoteWebsite = findViewById(R.id.promoteWebsite);
        // The website field itself is hidden when closed, as well as being made read-only.
        boolean open = (promoteWebsite.getVisibility() == View.GONE);
        promoteWebsite.setVisibility(open ? View.VISIBLE : View.GONE);
        EditText website = findViewById(R.id.website);
        website.setVisibility(open ? View.VISIBLE : View.GONE);
        int type = open ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL;
        website.setInputType(type);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (open) {
            website.requestFocus();
            imm.showSoftInput(website, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(website.getWindowToken(), 0);
        }
    }

    /**
     * Appends one language row with the given display text and a delete button. The button's tag
     * is the row index at creation time, which is also the entry's index in the "languages" array.
     */
    public void addLanguage(String langLevel) {
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView txt = new TextView(this);
        txt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        txt.setText("* " + langLevel);
        txt.setTextSize(16);
        txt.setHorizontallyScrolling(false);
        ll.addView(txt);

        LinearLayout languages = findViewById(R.id.languages);
        ImageButton b = new ImageButton(this);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        b.setImageResource(R.drawable.close_media);
        // Tags must always equal the row positions, because the delete handler uses the tag both
        // to remove the view and to remove the JSON entry at the same index.
        b.setTag(languages.getChildCount());
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer i0 = (Integer) view.getTag();
                languages.removeView(languages.getChildAt(i0));
                // After a removal, later rows move up one place, so their tags are renumbered.
                // With rows 0, 1 and 2, deleting 1 retags the old row 2 as 1, and entry 1 is
                // removed from the array.
                for (int i1 = i0; i1 < languages.getChildCount(); i1++) {
                    LinearLayout l = (LinearLayout) languages.getChildAt(i1);
                    ImageButton b = (ImageButton) l.getChildAt(1);
                    b.setTag(i1);
                }
                Button addLanguage = findViewById(R.id.addLanguage);
                // After a deletion the count is below the limit, so the add button can be shown
                // without checking.
                addLanguage.setVisibility(View.VISIBLE);

                try {
                    JSONArray languages;
                    if (sellerProfile.has("languages")) {
                        languages = sellerProfile.getJSONArray("languages");
                    } else {
                        languages = new JSONArray();
                    }
                    // JSONArray.remove shifts later entries down, which keeps the array in step
                    // with the renumbered rows.
                    languages.remove(i0);
                    sellerProfile.put("languages", languages);
                    long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                    sellerProfile.put("lastmodified", lastmodified);
                } catch (JSONException e1) {
                }
            }
        });
        ll.addView(b);

        languages.addView(ll);
    }

    /**
     * Appends one occupation row. The tag and delete logic are the same as for languages, working
     * on the "occupation" array.
     */
    public void addOccupation(String occu) {
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView txt = new TextView(this);
        txt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        txt.setText("* " + occu);
        txt.setTextSize(16);
        txt.setHorizontallyScrolling(false);
        ll.addView(txt);

        LinearLayout occupation = findViewById(R.id.occupation);
        ImageButton b = new ImageButton(this);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        b.setImageResource(R.drawable.close_media);
        // Starting tag is the row index, which must match the entry's index in the "occupation"
        // array.
        b.setTag(occupation.getChildCount());
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Integer i = (Integer) view.getTag();
                    occupation.removeView(occupation.getChildAt(i));
                    for (int i1 = i; i1 < occupation.getChildCount(); i1++) {
                        LinearLayout l = (LinearLayout) occupation.getChildAt(i1);
                        ImageButton b = (ImageButton) l.getChildAt(1);
                        b.setTag(i1);
                    }
                    Button addOccu = findViewById(R.id.addOccu);
                    addOccu.setVisibility(View.VISIBLE);

                    JSONArray occupations;
                    if (sellerProfile.has("occupation")) {
                        occupations = sellerProfile.getJSONArray("occupation");
                    } else {
                        occupations = new JSONArray();
                    }
                    // Removes the entry at the row's index, so rows and array entries must have
                    // been added in the same order.
                    occupations.remove(i);
                    sellerProfile.put("occupation", occupations);
                    long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                    sellerProfile.put("lastmodified", lastmodified);
                } catch (JSONException e) {
                }
            }
        });
        ll.addView(b);

        occupation.addView(ll);
    }

    // Registers these watchers once on the skill, education and certificate fields.
    private void addInputWatchers() {
        // ":" separates a skill name from its level in storage. "," and line breaks are also
        // rejected. Text holding any of them is reverted to the last accepted value.
        EditText skillName = findViewById(R.id.skillName);
        skillName.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry, because clear and append below fire this same watcher
            // again.
            boolean editRunning;
            String previous;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Keeps the text from before each user edit, so a rejected edit can be undone
                // entirely. Typing ":" after "Java" makes "Java:", which is put back to "Java".
                if ( ! editRunning ) previous = s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(android.text.Editable s) {
                if ( ! editRunning && ( s.toString().contains(":") || s.toString().contains(",") || s.toString().contains("\n") ) ) {
                    editRunning = true;
                    s.clear();
                    s.append(previous);
                    editRunning = false;
                }
                // Any edit clears the red border that isPart1OK may have set on the skill name.
                skillName.setBackgroundResource(R.drawable.border);
            }
        });

        EditText edu0 = findViewById(R.id.edu0);
        EditText edu1 = findViewById(R.id.edu1);
        EditText edu2 = findViewById(R.id.edu2);
        EditText edu3 = findViewById(R.id.edu3);
        EditText edu4 = findViewById(R.id.edu4);
        EditText cert0 = findViewById(R.id.cert0);
        EditText cert1 = findViewById(R.id.cert1);
        EditText cert2 = findViewById(R.id.cert2);
        // One watcher is shared by all education and certificate fields. It rejects "|", which
        // separates their stored fields, as well as "," and line breaks. Each edit's before
        // callback runs just before its own after callback, so the snapshot always belongs to the
        // field being edited.
        TextWatcher twatcher = new TextWatcher() {
            boolean editRunning;
            String previous;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if ( ! editRunning ) previous = s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(android.text.Editable s) {
                if ( ! editRunning && ( s.toString().contains("|") || s.toString().contains(",") || s.toString().contains("\n") ) ) {
                    editRunning = true;
                    s.clear();
                    s.append(previous);
                    editRunning = false;
                }
                // Clears the red borders that isPart1OK sets on all five education fields. It does
                // so after an edit in any of the eight fields.
                edu0.setBackgroundResource(R.drawable.border);
                edu1.setBackgroundResource(R.drawable.border);
                edu2.setBackgroundResource(R.drawable.border);
                edu3.setBackgroundResource(R.drawable.border);
                edu4.setBackgroundResource(R.drawable.border);
            }
        };
        edu0.addTextChangedListener(twatcher);
        edu1.addTextChangedListener(twatcher);
        edu2.addTextChangedListener(twatcher);
        edu3.addTextChangedListener(twatcher);
        edu4.addTextChangedListener(twatcher);
        cert0.addTextChangedListener(twatcher);
        cert1.addTextChangedListener(twatcher);
        cert2.addTextChangedListener(twatcher);
    }

    /**
     * Appends one skill row. The tag and delete logic are the same as for languages, working on
     * the "skills" array.
     */
    public void addSkill(String skill) {
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView txt = new TextView(this);
        txt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        txt.setText("* " + skill);
        txt.setTextSize(16);
        txt.setHorizontallyScrolling(false);
        ll.addView(txt);

        LinearLayout skills = findViewById(R.id.skills);
        ImageButton b = new ImageButton(this);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        b.setImageResource(R.drawable.close_media);
        // Starting tag is the row index, which must match the entry's index in the "skills" array.
        b.setTag(skills.getChildCount());
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer i = (Integer) view.getTag();
                skills.removeView(skills.getChildAt(i));
                for (int i1 = i; i1 < skills.getChildCount(); i1++) {
                    LinearLayout l = (LinearLayout) skills.getChildAt(i1);
                    ImageButton b = (ImageButton) l.getChildAt(1);
                    b.setTag(i1);
                }
                Button addSkill = findViewById(R.id.addSkill);
                addSkill.setVisibility(View.VISIBLE);

                try {
                    JSONArray skills;
                    if (sellerProfile.has("skills")) {
                        skills = sellerProfile.getJSONArray("skills");
                    } else {
                        skills = new JSONArray();
                    }
                    skills.remove(i);
                    sellerProfile.put("skills", skills);
                    long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                    sellerProfile.put("lastmodified", lastmodified);
                } catch (JSONException e1) {
                }
            }
        });
        ll.addView(b);

        skills.addView(ll);
    }

    /**
     * Appends one education row. The tag and delete logic are the same as for languages, working
     * on the "education" array.
     */
    public void addEducation(String edu0) {
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView txt = new TextView(this);
        txt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        txt.setText("* " + edu0);
        txt.setTextSize(16);
        txt.setHorizontallyScrolling(false);
        ll.addView(txt);

        LinearLayout education = findViewById(R.id.education);
        ImageButton b = new ImageButton(this);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        b.setImageResource(R.drawable.close_media);
        // Starting tag is the row index, which must match the entry's index in the "education"
        // array.
        b.setTag(education.getChildCount());
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer i = (Integer) view.getTag();
                education.removeView(education.getChildAt(i));
                for (int i1 = i; i1 < education.getChildCount(); i1++) {
                    LinearLayout l = (LinearLayout) education.getChildAt(i1);
                    ImageButton b = (ImageButton) l.getChildAt(1);
                    b.setTag(i1);
                }
                Button addEdu = findViewById(R.id.addEdu);
                addEdu.setVisibility(View.VISIBLE);

                try {
                    JSONArray educations;
                    if (sellerProfile.has("education")) {
                        educations = sellerProfile.getJSONArray("education");
                    } else {
                        educations = new JSONArray();
                    }
                    educations.remove(i);
                    sellerProfile.put("education", educations);
                    long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                    sellerProfile.put("lastmodified", lastmodified);
                } catch (JSONException e1) {
                }
            }
        });
        ll.addView(b);

        education.addView(ll);
    }

    /**
     * Appends one certificate row. The tag and delete logic are the same as for languages, working
     * on the "certificates" array.
     */
    public void addCertificate(String cert0) {
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView txt = new TextView(this);
        txt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        txt.setText("* " + cert0);
        txt.setTextSize(16);
        txt.setHorizontallyScrolling(false);
        ll.addView(txt);

        LinearLayout certificates = findViewById(R.id.certificates);
        ImageButton b = new ImageButton(this);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        b.setImageResource(R.drawable.close_media);
        // Starting tag is the row index, which must match the entry's index in the "certificates"
        // array.
        b.setTag(certificates.getChildCount());
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer i = (Integer) view.getTag();
                certificates.removeView(certificates.getChildAt(i));
                for (int i1 = i; i1 < certificates.getChildCount(); i1++) {
                    LinearLayout l = (LinearLayout) certificates.getChildAt(i1);
                    ImageButton b = (ImageButton) l.getChildAt(1);
                    b.setTag(i1);
                }
                Button addCert = findViewById(R.id.addCert);
                addCert.setVisibility(View.VISIBLE);

                try {
                    JSONArray certificates;
                    if (sellerProfile.has("certificates")) {
                        certificates = sellerProfile.getJSONArray("certificates");
                    } else {
                        certificates = new JSONArray();
                    }
                    certificates.remove(i);
                    sellerProfile.put("certificates", certificates);
                    long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                    sellerProfile.put("lastmodified", lastmodified);
                } catch (JSONException e1) {
                }
            }
        });
        ll.addView(b);

        certificates.addView(ll);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a stored phone number, the user is asked for one and this screen closes.
        // Otherwise the service list is refreshed on every resume, which also covers coming back
        // from ServiceActivity.
        if (XMPPPhonenumber.ReadPhonenumber().equals("")) {
            XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
            finish();
            return;
        }
        updateServiceList();
    }

    /**
     * Shows the language spinner and the cancel button in place of the add button. The level
     * spinner stays hidden until a language is chosen.
     */
    public void onAddLanguage(View view) {
        Spinner language = findViewById(R.id.language);
        Spinner level = findViewById(R.id.level);
        Button addLanguage = findViewById(R.id.addLanguage);
        Button cancelLanguage = findViewById(R.id.cancelLanguage);
        addLanguage.setVisibility(View.GONE);
        cancelLanguage.setVisibility(View.VISIBLE);
        language.setVisibility(View.VISIBLE);
        level.setVisibility(View.GONE);
        // A null view means a call from validation. In that case the spinner is shown but its
        // dropdown is not opened automatically.
        if (view != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    language.performClick();
                }
            }, 100);
        }
    }

    /**
     * Resetting both selections to 0 runs the language listener with position 0, which hides the
     * level spinner. The add button comes back only below the 6-language limit.
     */
    public void onCancelLanguage(View view) {
        Spinner language = findViewById(R.id.language);
        Spinner level = findViewById(R.id.level);
        Button addLanguage = findViewById(R.id.addLanguage);
        Button cancelLanguage = findViewById(R.id.cancelLanguage);
        LinearLayout l = findViewById(R.id.languages);
        addLanguage.setVisibility((l.getChildCount() < 6) ? View.VISIBLE : View.GONE);
        cancelLanguage.setVisibility(View.GONE);
        language.setVisibility(View.GONE);
        language.setSelection(0);
        level.setVisibility(View.GONE);
        level.setSelection(0);
    }

    /**
     * Shows the category spinner and the cancel button. Validation passes a null view to skip
     * opening the dropdown.
     */
    public void onAddOccu(View view) {
        Spinner category = findViewById(R.id.category);
        Spinner subcategory = findViewById(R.id.subcategory);
        Button addOccu = findViewById(R.id.addOccu);
        Button cancelOccu = findViewById(R.id.cancelOccu);
        addOccu.setVisibility(View.GONE);
        cancelOccu.setVisibility(View.VISIBLE);
        category.setVisibility(View.VISIBLE);
        subcategory.setVisibility(View.GONE);
        if (view != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    category.performClick();
                }
            }, 100);
        }
    }

    /**
     * The add button comes back only below the 8-occupation limit. Spinner selections are not
     * reset here.
     */
    public void onCancelOccu(View view) {
        Spinner category = findViewById(R.id.category);
        Spinner subcategory = findViewById(R.id.subcategory);
        Button addOccu = findViewById(R.id.addOccu);
        Button cancelOccu = findViewById(R.id.cancelOccu);
        LinearLayout o = findViewById(R.id.occupation);
        addOccu.setVisibility((o.getChildCount() < 8) ? View.VISIBLE : View.GONE);
        cancelOccu.setVisibility(View.GONE);
        category.setVisibility(View.GONE);
        subcategory.setVisibility(View.GONE);
    }

    /**
     * Shows the skill name field, the level spinner and the OK and cancel buttons in place of the
     * add button.
     */
    public void onAddSkill(View view) {
        EditText skillName = findViewById(R.id.skillName);
        Spinner skillLevel = findViewById(R.id.skillLevel);
        Button addSkill = findViewById(R.id.addSkill);
        Button cancelSkill = findViewById(R.id.cancelSkill);
        Button OKSkill = findViewById(R.id.OKSkill);
        addSkill.setVisibility(View.GONE);
        cancelSkill.setVisibility(View.VISIBLE);
        OKSkill.setVisibility(View.VISIBLE);
        skillName.setVisibility(View.VISIBLE);
        skillLevel.setVisibility(View.VISIBLE);
    }

    /**
     * The add button comes back only below the 8-skill limit.
     */
    public void onCancelSkill(View view) {
        EditText skillName = findViewById(R.id.skillName);
        Spinner skillLevel = findViewById(R.id.skillLevel);
        Button addSkill = findViewById(R.id.addSkill);
        Button cancelSkill = findViewById(R.id.cancelSkill);
        Button OKSkill = findViewById(R.id.OKSkill);
        LinearLayout s = findViewById(R.id.skills);
        addSkill.setVisibility((s.getChildCount() < 8) ? View.VISIBLE : View.GONE);
        cancelSkill.setVisibility(View.GONE);
        OKSkill.setVisibility(View.GONE);
        skillName.setVisibility(View.GONE);
        skillLevel.setVisibility(View.GONE);
    }

    /**
     * Both a name and a real level (position 1 or higher) are needed. Name "Java" with level
     * position 2 is stored as "Java:2" and shown with skilllevelIds[1].
     */
    public void onOKSkill(View view) {
        EditText skillName = findViewById(R.id.skillName);
        Spinner skillLevel = findViewById(R.id.skillLevel);
        if (skillName.getText().length() > 0 && skillLevel.getSelectedItemPosition() > 0) {
            try {
                JSONArray skills;
                if (sellerProfile.has("skills")) {
                    skills = sellerProfile.getJSONArray("skills");
                } else {
                    skills = new JSONArray();
                }
                skills.put(skillName.getText() + ":" + skillLevel.getSelectedItemPosition());
                sellerProfile.put("skills", skills);
                long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                sellerProfile.put("lastmodified", lastmodified);
            } catch (JSONException e) {
            }
            // The row is added after the JSON entry, so both end at the same index.
            addSkill(skillName.getText() + " (" + getString(skilllevelIds[skillLevel.getSelectedItemPosition()-1]) + ")");
            onCancelSkill(view);
        } else if (skillLevel.getSelectedItemPosition() <= 0) {
            skillLevel.performClick();
        }
    }

    /**
     * Shows the five education fields and swaps the add button for OK and cancel.
     */
    public void onAddEdu(View view) {
        EditText edu0 = findViewById(R.id.edu0);
        EditText edu1 = findViewById(R.id.edu1);
        EditText edu2 = findViewById(R.id.edu2);
        EditText edu3 = findViewById(R.id.edu3);
        EditText edu4 = findViewById(R.id.edu4);
        edu0.setVisibility(View.VISIBLE);
        edu1.setVisibility(View.VISIBLE);
        edu2.setVisibility(View.VISIBLE);
        edu3.setVisibility(View.VISIBLE);
        edu4.setVisibility(View.VISIBLE);
        Button addEdu = findViewById(R.id.addEdu);
        Button cancelEdu = findViewById(R.id.cancelEdu);
        Button OKEdu = findViewById(R.id.OKEdu);
        addEdu.setVisibility(View.GONE);
        cancelEdu.setVisibility(View.VISIBLE);
        OKEdu.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the education fields. The add button comes back only below the 3-entry limit. The
     * fields' text is kept.
     */
    public void onCancelEdu(View view) {
        EditText edu0 = findViewById(R.id.edu0);
        EditText edu1 = findViewById(R.id.edu1);
        EditText edu2 = findViewById(R.id.edu2);
        EditText edu3 = findViewById(R.id.edu3);
        EditText edu4 = findViewById(R.id.edu4);
        edu0.setVisibility(View.GONE);
        edu1.setVisibility(View.GONE);
        edu2.setVisibility(View.GONE);
        edu3.setVisibility(View.GONE);
        edu4.setVisibility(View.GONE);
        Button addEdu = findViewById(R.id.addEdu);
        Button cancelEdu = findViewById(R.id.cancelEdu);
        Button OKEdu = findViewById(R.id.OKEdu);
        LinearLayout e = findViewById(R.id.education);
        addEdu.setVisibility((e.getChildCount() < 3) ? View.VISIBLE : View.GONE);
        cancelEdu.setVisibility(View.GONE);
        OKEdu.setVisibility(View.GONE);
    }

    public void onOKEdu(View view) {
        EditText edu0 = findViewById(R.id.edu0);
        EditText edu1 = findViewById(R.id.edu1);
        EditText edu2 = findViewById(R.id.edu2);
        EditText edu3 = findViewById(R.id.edu3);
        EditText edu4 = findViewById(R.id.edu4);
        // The first four fields must be non-empty and the fifth must be exactly 4 characters long.
        // Otherwise nothing happens.
        if (edu0.getText().length() > 0 && edu1.getText().length() > 0 && edu2.getText().length() > 0 && edu3.getText().length() > 0 && edu4.getText().length() == 4) {
            try {
                JSONArray educations;
                if (sellerProfile.has("education")) {
                    educations = sellerProfile.getJSONArray("education");
                } else {
                    educations = new JSONArray();
                }
                // Stored as the five fields joined with "|". onCreate splits on the same character
                // to rebuild the row.
                educations.put(edu0.getText() + "|" + edu1.getText() + "|" + edu2.getText() + "|" + edu3.getText() + "|" + edu4.getText());
                sellerProfile.put("education", educations);
                long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                sellerProfile.put("lastmodified", lastmodified);
            } catch (JSONException e) {
            }
            addEducation(edu0.getText() + " - " + edu1.getText() + "\n  " + edu2.getText() + " " + edu3.getText() + "\n  " + edu4.getText());
            onCancelEdu(view);
        }
    }

    /**
     * Shows the three certificate fields and swaps the add button for OK and cancel.
     */
    public void onAddCert(View view) {
        EditText cert0 = findViewById(R.id.cert0);
        EditText cert1 = findViewById(R.id.cert1);
        cert0.setVisibility(View.VISIBLE);
        cert1.setVisibility(View.VISIBLE);
        EditText cert2 = findViewById(R.id.cert2);
        cert2.setVisibility(View.VISIBLE);
        Button addCert = findViewById(R.id.addCert);
        Button cancelCert = findViewById(R.id.cancelCert);
        Button OKCert = findViewById(R.id.OKCert);
        addCert.setVisibility(View.GONE);
        cancelCert.setVisibility(View.VISIBLE);
        OKCert.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the certificate fields. The add button comes back only below the 3-entry limit.
     */
    public void onCancelCert(View view) {
        EditText cert0 = findViewById(R.id.cert0);
        EditText cert1 = findViewById(R.id.cert1);
        cert0.setVisibility(View.GONE);
        cert1.setVisibility(View.GONE);
        EditText cert2 = findViewById(R.id.cert2);
        cert2.setVisibility(View.GONE);
        Button addCert = findViewById(R.id.addCert);
        Button cancelCert = findViewById(R.id.cancelCert);
        Button OKCert = findViewById(R.id.OKCert);
        LinearLayout c = findViewById(R.id.certificates);
        addCert.setVisibility((c.getChildCount() < 3) ? View.VISIBLE : View.GONE);
        cancelCert.setVisibility(View.GONE);
        OKCert.setVisibility(View.GONE);
    }

    public void onOKCert(View view) {
        EditText cert0 = findViewById(R.id.cert0);
        EditText cert1 = findViewById(R.id.cert1);
        EditText cert2 = findViewById(R.id.cert2);
        // The first two fields must be non-empty and the third must be exactly 4 characters long.
        if (cert0.getText().length() > 0 && cert1.getText().length() > 0 && cert2.getText().length() == 4) {
            try {
                JSONArray certificates;
                if (sellerProfile.has("certificates")) {
                    certificates = sellerProfile.getJSONArray("certificates");
                } else {
                    certificates = new JSONArray();
                }
                // Stored in field order 0, 1, 2. The row shows field 1 before field 0, the same as
                // when the row is rebuilt in onCreate.
                certificates.put(cert0.getText() + "|" + cert1.getText() + "|" + cert2.getText());
                sellerProfile.put("certificates", certificates);
                long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                sellerProfile.put("lastmodified", lastmodified);
            } catch (JSONException e1) {
            }
            addCertificate(cert1.getText() + " " + cert0.getText() + "\n  " + cert2.getText());
            onCancelCert(view);
        }
    }

    /**
     * Stops MessSettingsActivity from being opened twice. It is set before startActivityForResult
     * and cleared in onActivityResult for code 1903, or when the profile menu is dismissed.
     */
    public boolean messSettRunning = false;

    /**
     * Offers the primary profile, the secondary profile (only when an additional phone number is
     * stored) and contact editing. The three menu ids are matched in the click handler below.
     */
    public void onProfileChoice(View view) {
        IconContextMenu menu = new IconContextMenu(this);
        menu.addItem(getString(R.string.primaryProfile), R.drawable.omega_payment_request, 723420);
        String phonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
        if (phonenumber != null && phonenumber.length() > 0) {
            menu.addItem(getString(R.string.secondaryProfile), R.drawable.omega_payment_send, 723421);
        }
        menu.addItem(getString(R.string.editContact), R.drawable.omega_payment_send, 723422);

        menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            public void onDismiss() {
                messSettRunning = false;
            }

            public void onClick(int menuId) {
                switch (menuId) {
                    case 723420:
                    case 723421:
                        // Switching profile changes only what is shown and the flag. The flag
                        // reaches the stored profile when onContinue2 next runs.
                        isSecondaryProfile = (menuId == 723421);
                        EditText nosID = findViewById(R.id.displayName);
                        ImageView iv = findViewById(R.id.profilePicture);
                        Button profileButton = findViewById(R.id.profileButton);
                        profileButton.setText(isSecondaryProfile ? R.string.secondaryProfile : R.string.primaryProfile);
                        String profileImage;
                        if (isSecondaryProfile) {
                            profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
                            nosID.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppNameAdd"));
                        } else {
                            profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
                            nosID.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
                        }
                        if (profileImage == null || profileImage.length() <= 0) {
                            iv.setImageResource(R.drawable.user_profile);
                        } else {
                            String path = App.getContext().getFilesDir().getPath() + File.separator + profileImage;
                            iv.setImageURI(Uri.fromFile(new File(path)));
                        }
                        break;
                    case 723422:
                        if (!messSettRunning) {
                            messSettRunning = true;
                            Intent intent = new Intent(SellerActivity.this, MessSettingsActivity.class);
                            // Request code 1903 makes onActivityResult reload the display name and
                            // picture.
                            SellerActivity.this.startActivityForResult(intent, 1903);
                        }
                        break;
                }
            }
        });
        // The dialog is shown before App.fixDlgStyle restyles it.
        Dialog chgFunctionDlg = menu.createMenu(getString(R.string.profile), 0);
        chgFunctionDlg.show();
        App.fixDlgStyle(chgFunctionDlg);
    }

    /**
     * Touching the profile picture opens the same settings screen as the menu entry, under the
     * same guard.
     */
    public void onProfilePic(View view) {
        if (!messSettRunning) {
            messSettRunning = true;
            Intent intent = new Intent(SellerActivity.this, MessSettingsActivity.class);
            SellerActivity.this.startActivityForResult(intent, 1903);
        }
    }

    /**
     * Touching the display name opens the same settings screen as the menu entry, under the same
     * guard.
     */
    public void onDisplayname(View view) {
        if (!messSettRunning) {
            messSettRunning = true;
            Intent intent = new Intent(SellerActivity.this, MessSettingsActivity.class);
            SellerActivity.this.startActivityForResult(intent, 1903);
        }
    }

    /**
     * ServiceActivity gets the current type. Code 5722 has no case in onActivityResult. The list
     * is refreshed by onResume when this screen comes back.
     */
    public void onAddService(View view) {
        Intent intent = new Intent(SellerActivity.this, ServiceActivity.class);
        intent.putExtra("type", type);
        SellerActivity.this.startActivityForResult(intent, 5722);
    }

    /**
     * On a worker thread, downloads every service of this seller into the local database and then
     * reads the list back from that database. It then rebuilds the service rows on the UI thread.
     * A failed download only shows a toast, and the list then comes from whatever the database
     * already holds.
     */
    public void updateServiceList() {
        new Thread(new Runnable() {
            public void run() {
                String xmpp = App.XMPPGlobals.getMyXmppUserid();
                String categoryKey = null;
                try {
                    String orderByFull = "https://www.marketplace.example/function45806/get_service.php?seller=" + xmpp + "&all=1";
                    // A GET with no body. SendHttpsRequest adds the phone number, access key,
                    // device id and version code.
                    App.HttpsResponse response = SendHttpsRequest(orderByFull, null, null);
                    int responseCode = response.statusCode;
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String json = new String(response.retData, StandardCharsets.UTF_8).trim();
                        FindServiceActivity.updateServicesInDB(new JSONArray(json));
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(App.getContext(), getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // mini jobs are listed in the last category
                if (type == 1 && FunctionChoiceActivity.categories != null) {
                    int counter = FunctionChoiceActivity.categories.children.size();
                    // For type 1, the key of the last top-level category filters the query. For
                    // type 0 the key stays null.
                    if (counter - 1 >= 0 )  categoryKey = FunctionChoiceActivity.categories.children.get(counter-1).key;
                }

                services = FindServiceActivity.getServices(null, categoryKey, xmpp, "", false, 0, 1);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Button done = findViewById(R.id.done);
                        // The button reads "done" once at least one service exists. Otherwise it
                        // reads "next", and onDone then opens ServiceActivity.
                        done.setText((services != null && services.length() > 0) ? R.string.doneButton : R.string.tourNext);
                        LinearLayout serviceList = findViewById(R.id.services);
                        // All old rows are dropped and rebuilt, so refreshing twice does not
                        // duplicate them.
                        serviceList.removeAllViews();
                        for (int i = 0; i < services.length(); i++) {
                            try {
                                JSONObject s = services.getJSONObject(i);
                                String title = s.getString("title");
                                String id = s.getString("id");
                                // A positive "blocked" marks a blocked service and a negative one
                                // marks a draft. A missing field means 0, a normal service.
                                int blocked = s.has("blocked") ? s.getInt("blocked") : 0;

                                LinearLayout ll = new LinearLayout(SellerActivity.this);
                                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                ll.setGravity(Gravity.CENTER_VERTICAL);
                                ll.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(SellerActivity.this, ServiceActivity.class);
                                        // Tapping a row opens the editor with the service JSON and
                                        // the current type.
                                        intent.putExtra("service", s.toString());
                                        intent.putExtra("type", type);
                                        SellerActivity.this.startActivityForResult(intent, 5722);
                                    }
                                });
                                TextView txt = new TextView(SellerActivity.this);
                                txt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                txt.setText("* " + title + (blocked > 0 ? (" [" + getString(R.string.blockMark) + "]") : (blocked < 0 ? (" [" + getString(R.string.draftMark) + "]") : "")));
                                // Drafts get an opaque light yellow background and blocked
                                // services an opaque light red one. Normal services get a fully
                                // transparent background.
                                ll.setBackgroundColor(blocked < 0 ? 0xFFFFFFDD : (blocked > 0 ? 0xFFFFDDDD : 0x00FFFFFF));
                                txt.setTextSize(16);
                                txt.setHorizontallyScrolling(false);
                                ll.addView(txt);

                                if (blocked > 0) {
                                    ImageButton b1 = new ImageButton(SellerActivity.this);
                                    b1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    b1.setImageResource(R.drawable.info);
                                    b1.setTag(id);
                                    b1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The message box is shown from a separate thread, not
                                            // from the UI thread.
                                            Thread okThread = new Thread(new Runnable() {
                                                public void run() {
                                                    ToastActivity.ToastMessageBox(getString(R.string.blockHint));
                                                }
                                            }, "msgbox");
                                            okThread.start();
                                        }
                                    });
                                    ll.addView(b1);
                                }

                                ImageButton b = new ImageButton(SellerActivity.this);
                                b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                b.setImageResource(R.drawable.close_media);
                                b.setTag(id);
                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String id = (String) view.getTag();
                                        Dialog dialog = new AlertDialog.Builder(SellerActivity.this)
                                                .setTitle(R.string.deleteService)
                                                .setMessage(title)
                                                .setNegativeButton(android.R.string.no, null)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        // After the user confirms, the service is removed
                                                        // from the local database first and then on the
                                                        // server. The list is refreshed whatever status the
                                                        // server returns.
                                                        Thread okThread = new Thread(new Runnable() {
                                                            public void run() {
                                                                FindServiceActivity.deleteServiceFromDB(id);
                                                                try {
                                                                    String url = "https://www.marketplace.example/function45806/del_service.php?id=" + id;
                                                                    App.HttpsResponse response = SendHttpsRequest(url, null, null);
                                                                    int responseCode = response.statusCode;
                                                                    updateServiceList();
                                                                } catch (Exception e) {
                                                                    runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            Toast.makeText(App.getContext(), getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }, "del_service");
                                                        okThread.start();
                                                    }
                                                })
                                                .create();
                                        dialog.show();
                                        App.fixDlgStyle(dialog);
                                    }
                                });
                                ll.addView(b);

                                serviceList.addView(ll);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        }, "updateServiceList").start();
    }

    /**
     * Back from the second part to the first.
     */
    public void onContinue0(View view) {
        LinearLayout part1 = findViewById(R.id.part1);
        part1.setVisibility(View.VISIBLE);
        LinearLayout part2 = findViewById(R.id.part2);
        part2.setVisibility(View.GONE);
    }

    /**
     * Part one needs a description of at least 6 characters, a first and last name, and at least
     * one language. Failing fields get a red border and their editors are opened. With "Hello" (5
     * characters) as the description, the result is false.
     */
    public boolean isPart0OK() {
        boolean ret = false;

        EditText description = findViewById(R.id.description);
        EditText firstName = findViewById(R.id.firstName);
        EditText lastName = findViewById(R.id.lastName);
        LinearLayout languages = findViewById(R.id.languages);
        if (description.getText().length() < 6) {
            LinearLayout countDescription = findViewById(R.id.countDescription);
            if (countDescription.getVisibility() == View.GONE) {
                // A null view is passed because these toggles ignore their argument.
                onEditDescription(null);
            }
            description.setBackgroundResource(R.drawable.border_red);
        } else {
            ret = true;
        }
        TextView promoteFullName = findViewById(R.id.promoteFullName);
        // The name editor is opened only when it is closed and a name is missing.
        if (promoteFullName.getVisibility() == View.GONE && (firstName.getText().length() == 0 || lastName.getText().length() == 0)) {
            onEditFullName(null);
        }
        if (firstName.getText().length() == 0) {
            firstName.setBackgroundResource(R.drawable.border_red);
            ret = false;
        }
        if (lastName.getText().length() == 0) {
            lastName.setBackgroundResource(R.drawable.border_red);
            ret = false;
        }
        if (languages.getChildCount() == 0) {
            TextView promoteLanguage = findViewById(R.id.promoteLanguage);
            if (promoteLanguage.getVisibility() == View.GONE) {
                onEditLanguages(null);
            }
            // With no language row, the language picker is opened without its dropdown, and the
            // method returns false right away.
            onAddLanguage(null);
            Spinner language = findViewById(R.id.language);
            Handler handler = new Handler();
            // The red border is posted 100 ms later, behind work already queued on the main
            // thread.
            handler.postDelayed(new Runnable() {
                public void run() {
                    language.setBackgroundResource(R.drawable.border_red);
                }
            }, 100);
            return false;
        } else {
            return ret;
        }
    }

    /**
     * Only when part one is valid does this show part two alone and scroll to the top. Otherwise a
     * toast asks for the required fields.
     */
    public void onContinue1(View view) {
        if (isPart0OK()) {
            LinearLayout part1 = findViewById(R.id.part1);
            part1.setVisibility(View.GONE);
            LinearLayout part2 = findViewById(R.id.part2);
            part2.setVisibility(View.VISIBLE);
            LinearLayout part3 = findViewById(R.id.part3);
            part3.setVisibility(View.GONE);
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.fullScroll(View.FOCUS_UP);
        } else {
            Toast.makeText(App.getContext(), getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A non-empty website must parse as a URL and as a URI, match Android's web URL pattern, and
     * contain no "@". For type 0, at least one occupation, one skill and one education entry are
     * also required.
     */
    public boolean isPart1OK() {
        boolean ret = true;

        LinearLayout occupation = findViewById(R.id.occupation);
        LinearLayout skills = findViewById(R.id.skills);
        LinearLayout education = findViewById(R.id.education);
        EditText website = findViewById(R.id.website);
        try {
            if (website.getText().length() > 0) {
                if (!website.getText().toString().contains("://")) {
                    website.setText("https://" + website.getText());
                }
                final URL url = new URL(website.getText().toString());
                url.toURI();
                if (!android.util.Patterns.WEB_URL.matcher(website.getText()).matches()) {
                    ret = false;
                }
                if (website.getText().toString().contains("@")) {
                    ret = false;
                }
            }
        } catch(Exception e) {
            // Any parse failure makes the website invalid, and the field gets a red border below.
            ret = false;
        }
        if (!ret) {
            website.setBackgroundResource(R.drawable.border_red);
        }
        // Only type 0 requires occupations. The picker is opened without its dropdown, and the
        // category spinner gets a red border.
        if (occupation.getChildCount() == 0 && type == 0) {
            Button addOccu = findViewById(R.id.addOccu);
            if (addOccu.getVisibility() == View.GONE) {
                onEditOccupation(null);
            }
            onAddOccu(null);
            Spinner category = findViewById(R.id.category);
            category.setBackgroundResource(R.drawable.border_red);
            ret = false;
        }
        if (skills.getChildCount() == 0 && type == 0) {
            TextView promoteSkills = findViewById(R.id.promoteSkills);
            if (promoteSkills.getVisibility() == View.GONE) {
                onEditSkills(null);
            }
            onAddSkill(null);
            EditText skillName = findViewById(R.id.skillName);
            skillName.setBackgroundResource(R.drawable.border_red);
            ret = false;
        }
        // A missing education entry marks all five fields red and returns false at once, whatever
        // the earlier checks found.
        if (education.getChildCount() == 0 && type == 0) {
            TextView promoteEdu = findViewById(R.id.promoteEdu);
            if (promoteEdu.getVisibility() == View.GONE) {
                onEditEdu(null);
            }
            onAddEdu(null);
            EditText edu0 = findViewById(R.id.edu0);
            edu0.setBackgroundResource(R.drawable.border_red);
            EditText edu1 = findViewById(R.id.edu1);
            edu1.setBackgroundResource(R.drawable.border_red);
            EditText edu2 = findViewById(R.id.edu2);
            edu2.setBackgroundResource(R.drawable.border_red);
            EditText edu3 = findViewById(R.id.edu3);
            edu3.setBackgroundResource(R.drawable.border_red);
            EditText edu4 = findViewById(R.id.edu4);
            edu4.setBackgroundResource(R.drawable.border_red);
            return false;
        } else {
            return ret;
        }
    }

    /**
     * After part two is valid, fills any missing flags with defaults and copies the text fields
     * into the profile. It then saves the JSON to preferences, and may upload it in the
     * background.
     */
    public void onContinue2(View view) {
        if (isPart1OK()) {
            LinearLayout part2 = findViewById(R.id.part2);
            part2.setVisibility(View.GONE);
            LinearLayout part3 = findViewById(R.id.part3);
            part3.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(App.getContext(), getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        String xmpp = App.XMPPGlobals.getMyXmppUserid();
        try {
            sellerProfile.put("userid", xmpp);
            // Each flag is set only when absent, so values already present in the stored profile
            // are kept.
            if (!sellerProfile.has("isbuyer")) {
                sellerProfile.put("isbuyer", false);
            }
            if (!sellerProfile.has("isseller")) {
                sellerProfile.put("isseller", false);
            }
            if (!sellerProfile.has("isprimary")) {
                sellerProfile.put("isprimary", false);
            }
            if (!sellerProfile.has("isside")) {
                sellerProfile.put("isside", false);
            }
            if (!sellerProfile.has("ispersonal")) {
                sellerProfile.put("ispersonal", false);
            }
            if (!sellerProfile.has("teamsize")) {
                sellerProfile.put("teamsize", 1);
            }
            if (!sellerProfile.has("isproject")) {
                sellerProfile.put("isproject", false);
            }
            if (!sellerProfile.has("isspecific")) {
                sellerProfile.put("isspecific", false);
            }
            if (!sellerProfile.has("isexploring")) {
                sellerProfile.put("isexploring", false);
            }
            if (!sellerProfile.has("certificates")) {
                sellerProfile.put("certificates", new JSONArray());
            }
            EditText firstName = findViewById(R.id.firstName);
            // The field's Editable is stored. JSONObject turns it into a string when the profile
            // is serialized.
            sellerProfile.put("firstname", firstName.getText());
            EditText lastName = findViewById(R.id.lastName);
            sellerProfile.put("lastname", lastName.getText());
            sellerProfile.put("issecondaryprofile", isSecondaryProfile);
            EditText description = findViewById(R.id.description);
            sellerProfile.put("description", description.getText());
            EditText website = findViewById(R.id.website);
            sellerProfile.put("website", website.getText());
        } catch (JSONException e) {
        }
        // The local copy is written every time part two passes, whether or not an upload follows.
        preferences.edit().putString("sellerProfile", sellerProfile.toString()).apply();

        try {
            long lastuploadTime = preferences.getLong("sellerUploadTime", 0);
            long lastmodified = sellerProfile.getLong("lastmodified");
            // An upload runs only after an earlier upload has recorded a time and when the profile
            // was changed after it. Nothing is uploaded while "sellerUploadTime" is still 0.
            if (lastuploadTime > 0 && lastmodified > lastuploadTime) {
                new Thread(new Runnable() {
                    public void run() {
                        // Counts every upload attempt, whether or not it succeeds.
                        FileTransferActivity.putSharedPreferencesLong("numberOfSPSaves", FileTransferActivity.getSharedPreferencesLong("numberOfSPSaves") + 1);
                        try {
                            String url = "https://www.marketplace.example/function45806/put_seller.php";
                            App.HttpsResponse response = SendHttpsRequest(url, sellerProfile.toString().getBytes(StandardCharsets.UTF_8), null);
                            int responseCode = response.statusCode;
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                // Records the "lastmodified" value read before the thread started,
                                // so changes made during the upload still count as newer.
                                preferences.edit().putLong("sellerUploadTime", lastmodified).apply();
                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * With no services yet, this opens ServiceActivity instead of closing. With services, both
     * parts must be valid. Unsaved changes go through onContinue2 before the screen closes.
     */
    public void onDone(View view) {
        if (services != null && services.length() != 0) {
            if (isPart0OK() && isPart1OK()) {
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                    long lastuploadTime = preferences.getLong("sellerUploadTime", 0);
                    long lastmodified = sellerProfile.getLong("lastmodified");
                    if (lastmodified > lastuploadTime ) {
                        // onContinue2 checks part two again and saves. It uploads only when its
                        // own condition holds.
                        onContinue2(null);
                    }
                } catch (Exception e) {
                }
                finish();
            } else {
                Toast.makeText(App.getContext(), getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
            }
        } else {
            onAddService(view);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the parts: from part three alone to part two (checking part one
        // again), and from part two alone to part one. From the first part it closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LinearLayout part3 = findViewById(R.id.part3);
            LinearLayout part2 = findViewById(R.id.part2);
            LinearLayout part1 = findViewById(R.id.part1);
            if ( part3.getVisibility() == View.VISIBLE && part2.getVisibility() != View.VISIBLE ) {
                onContinue1(null);
                return true;
            } else if ( part2.getVisibility() == View.VISIBLE && part1.getVisibility() != View.VISIBLE ) {
                onContinue0(null);
                return true;
            } else {
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                    long lastuploadTime = preferences.getLong("sellerUploadTime", 0);
                    long lastmodified = sellerProfile.getLong("lastmodified");
                    // If changes were made since an earlier upload, the question is asked on a
                    // worker thread, and the screen closes only when the answer is 1. The key
                    // event is reported as not handled.
                    if (lastuploadTime > 0 && lastmodified > lastuploadTime) {
                        new Thread(new Runnable() {
                            public void run() {
                                int res = ToastActivity.YesNoMessageBox(getString(R.string.leaveDespiteChanges));
                                if (res == 1) {
                                    finish();
                                }
                            }
                        }).start();
                        return false;
                    }
                } catch (Exception e) {
                }
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up button uses the same logic as the back key. When that logic
                // reports the event as not handled, the default handling runs.
                if (onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
                    return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Touching the top layout hides the soft keyboard of whichever view has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Returning false lets the touch carry on to the normal handling.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Finds which field changed by comparing the Editable instances. It then removes the red
     * border once the field's rule is met again: a description of at least 6 characters, a
     * non-empty name, or any website edit.
     */
    @Override
    public void afterTextChanged(Editable s) {
        EditText description = findViewById(R.id.description);
        EditText firstName = findViewById(R.id.firstName);
        EditText lastName = findViewById(R.id.lastName);
        EditText website = findViewById(R.id.website);
        if (s == description.getEditableText()) {
            TextView descriptionChars = findViewById(R.id.descriptionChars);
            // Keeps the "n / 600" counter in step with the description length.
            descriptionChars.setText(description.getText().length() + " / " + 600);
            if (description.getText().length() >= 6) {
                description.setBackgroundResource(R.drawable.border);
            }
        } else if (s == firstName.getEditableText()) {
            if (firstName.getText().length() > 0) {
                firstName.setBackgroundResource(R.drawable.border);
            }
        } else if (s == lastName.getEditableText()) {
            if (lastName.getText().length() > 0) {
                lastName.setBackgroundResource(R.drawable.border);
            }
        } else if (s == website.getEditableText()) {
            website.setBackgroundResource(R.drawable.border);
        }

        // Only edits made after onCreate move "lastmodified" forward. onDone and the back key
        // compare it with "sellerUploadTime".
        if (userInControl) {
            long lastmodified = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
            try {
                sellerProfile.put("lastmodified", lastmodified);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1903:
                // Clears the guard set before MessSettingsActivity was opened, then reloads the
                // name and picture for the active profile, since settings may have changed them.
                messSettRunning = false;
                EditText nosID = findViewById(R.id.displayName);
                ImageView iv = findViewById(R.id.profilePicture);
                Button profileButton = findViewById(R.id.profileButton);
                profileButton.setText(isSecondaryProfile ? R.string.secondaryProfile : R.string.primaryProfile);
                String profileImage;
                if (isSecondaryProfile) {
                    profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
                    nosID.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppNameAdd"));
                } else {
                    profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
                    nosID.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
                }
                if (profileImage == null || profileImage.length() <= 0) {
                    iv.setImageResource(R.drawable.user_profile);
                } else {
                    String path = App.getContext().getFilesDir().getPath() + File.separator + profileImage;
                    iv.setImageURI(Uri.fromFile(new File(path)));
                }
                break;
        }
    }
}
