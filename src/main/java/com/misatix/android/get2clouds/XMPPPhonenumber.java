package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The own phone numbers of the main and the secondary profile, the country tables, and the
 * registration of a number at the app's server. A real number gets a code by SMS, which the user
 * enters in mWaitForAuthCodeDialog; a number read from the SIM is registered without SMS once a
 * SIM has been seen and can be verified later. A self-generated "555" number gets a password
 * instead. The server answers with the access key; then the XMPP identity is fetched and the
 * connection started.
 *
 * Verification server (POST, form fields, Basic auth XMPP_URLS_USERNAME:XMPP_URLS_PASSWORD, one
 * answer line): every request carries action, deviceid and, where a number is concerned,
 * phonenumber and secondary (0/1, with userid for 1).
 * sendcode -> "sent:NODEID" | "unsupported"; checkcode (nodeid, code) -> "ok:KEY" | "wrong_code";
 * delete (nodeid) -> "ok"; register (SIM number) -> "ok:KEY"; check555 -> "new" | "exists";
 * register555 (pw) -> "ok:KEY" | "wrong_pw"; change555pw (accesskey, pw, newpw) -> "ok";
 * newkey (oldkey) -> "ok:KEY"; unregister (accesskey) -> "ok". Passwords travel as sha256 hex.
 */
public class XMPPPhonenumber
{
    private static final String VERIFY_URL = "https://www.appvendor.example/xmpp/verify_phonenumber.php";

    /**
     * State of the registration in progress. Static, so MessSettingsActivity can keep it over a
     * recreation and show the pending "555" password dialog again.
     */
    public static String mMyPhonenumber = "";
    /** The server's answer to check555: "new" or "exists". */
    public static String mServerResponse = "";
    /** What the user has typed into the two password fields so far. */
    public static String mAuthorizationPWFromUser1 = "";
    public static String mAuthorizationPWFromUser2 = "";
    /** The access key from the server until it is stored. */
    public static String mNewAccesskey = "";
    /** The "555" password dialog while it is shown. */
    public static AlertDialog mAlert = null;
    /** The dialog for the SMS code while it is shown. */
    public static AlertDialog mWaitForAuthCodeDialog = null;
    /** Set when the user gave up waiting for the SMS. */
    public static boolean mSMScanceled = false;
    /** The server's id of the pending SMS verification. */
    private static String mNodeId = "";
    private static boolean mForSecondaryProfile = false;

    /**
     * Countries: name -> ISO code -> dial prefix, flag and IBAN length. "555" marks self-generated
     * numbers and stays the first entry. Prefixes of the North American plan outside the US and
     * Canada are written "+1-xxx", where 7 digits follow.
     */
    public static final Map<String, String> name2country = new LinkedHashMap<>();
    public static final Map<String, String> country2phone = new LinkedHashMap<>();
    public static final Map<String, Integer> country2flag = new HashMap<>();
    public static final Map<String, Integer> country2ibanlen = new HashMap<>();

    static
    {
        addCountry("555", "555", "555", R.mipmap.ic_launcher, 0);
        addCountry("US", "United States", "+1", R.drawable.flag_us, 0);
        addCountry("CA", "Canada", "+1", R.drawable.flag_ca, 0);
        addCountry("AS", "American Samoa", "+1-684", R.drawable.flag_as, 0);
        addCountry("ZA", "South Africa", "+27", R.drawable.flag_za, 0);
        addCountry("FI", "Finland", "+358", R.drawable.flag_fi, 18);
        addCountry("IT", "Italy", "+39", R.drawable.flag_it, 27);
        addCountry("SM", "San Marino", "+378", R.drawable.flag_sm, 27);
        addCountry("VA", "Vatican City", "+379", R.drawable.flag_va, 22);
        addCountry("DE", "Germany", "+49", R.drawable.flag_de, 22);
        addCountry("BR", "Brazil", "+55", R.drawable.flag_br, 29);
        addCountry("MY", "Malaysia", "+60", R.drawable.flag_my, 0);
        addCountry("PH", "Philippines", "+63", R.drawable.flag_ph, 0);
        addCountry("NZ", "New Zealand", "+64", R.drawable.flag_nz, 0);
        addCountry("SG", "Singapore", "+65", R.drawable.flag_sg, 0);
        addCountry("IN", "India", "+91", R.drawable.flag_in, 0);
        addCountry("PK", "Pakistan", "+92", R.drawable.flag_pk, 24);
    }

    private static void addCountry(String iso, String name, String prefix, int flag, int ibanLength)
    {
        name2country.put(name, iso);
        country2phone.put(iso, prefix);
        country2flag.put(iso, flag);
        if (ibanLength > 0)
            country2ibanlen.put(iso, ibanLength);
    }

    /**
     * Locale -> dial prefix, for guessing the prefix. Callers match the whole locale ("en_US")
     * first, then a language the locale's language starts with, so "fil" stands before "fi".
     */
    public static final String[] countryLanguages = {
            "en_US", "en_CA", "fr_CA", "en_AS", "en_ZA", "af_ZA", "zu_ZA", "fi_FI", "sv_FI", "it_IT", "it_SM", "it_VA",
            "de_DE", "pt_BR", "ms_MY", "en_MY", "fil_PH", "en_PH", "en_NZ", "mi_NZ", "en_SG", "zh_SG", "en_IN", "hi_IN",
            "ur_PK", "en_PK",
            "en", "fil", "tl", "fi", "it", "de", "pt", "af", "zu", "ms", "mi", "hi", "ur"};
    public static final String[] countryPredials = {
            "+1", "+1", "+1", "+1-684", "+27", "+27", "+27", "+358", "+358", "+39", "+378", "+379",
            "+49", "+55", "+60", "+60", "+63", "+63", "+64", "+64", "+65", "+65", "+91", "+91",
            "+92", "+92",
            "+1", "+63", "+63", "+358", "+39", "+49", "+55", "+27", "+27", "+60", "+64", "+91", "+92"};

    public Context mContext;

    /**
     * Dialogs need an Activity as context; the storing and unregistering methods take any.
     */
    public XMPPPhonenumber(Context context)
    {
        mContext = context;
    }

    public static String ReadPhonenumber()
    {
        return XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
    }

    public static String ReadAdditionalPhonenumber()
    {
        return XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd");
    }

    /**
     * Opens the settings and asks for the number when none is stored, unless the settings or a
     * verification are already under way.
     */
    public static String ReadPhonenumberOrAskUser(boolean newChat, boolean simpleMode)
    {
        String phonenumber = ReadPhonenumber();
        if (phonenumber.isEmpty() && !App.getCurrentActivity().startsWith("MessSettings") && !App.mPhonenumberVerificationIsRunning && mWaitForAuthCodeDialog == null)
            EnterPhonenumber(newChat, simpleMode);
        return phonenumber;
    }

    /**
     * Opens MessSettingsActivity with its number dialog; with newChat it goes on to the contact
     * picker once the number is registered.
     */
    public static void EnterPhonenumber(boolean newChat, boolean simpleMode)
    {
        Intent intent = new Intent(App.getContext(), MessSettingsActivity.class);
        intent.putExtra("enterPhoneNumber", true);
        intent.putExtra("newChat", newChat);
        intent.putExtra("simpleMode", simpleMode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        App.getContext().startActivity(intent);
    }

    public static String ReadPhonenumberPrefix(String phonenumber)
    {
        return ReadPhonenumberPrefix(phonenumber, false);
    }

    /**
     * The country prefix of an international number ("+" or "00"), the longest that matches, as
     * written in country2phone ("+49", "+1-684"). With fromNumberOnly it is written as in the
     * number ("+49" or "0049"), and a number without an international prefix gives "". Without
     * fromNumberOnly such a number (or "") gets the prefix of the own number, else of the SIM's
     * or the network's country, else "".
     */
    public static String ReadPhonenumberPrefix(String phonenumber, boolean fromNumberOnly)
    {
        String normalized = XMPPTransfer.NormalizePhonenumber(phonenumber);
        if (normalized.startsWith("00"))
        {
            String found = "";
            String foundDigits = "";
            for (String prefix : country2phone.values())
            {
                String digits = XMPPTransfer.NormalizePhonenumber(prefix);
                if (prefix.startsWith("+") && normalized.startsWith(digits) && digits.length() > foundDigits.length())
                {
                    found = prefix;
                    foundDigits = digits;
                }
            }
            if (found.isEmpty() || !fromNumberOnly)
                return found;
            return (phonenumber.trim().startsWith("+") ? "+" : "00") + foundDigits.substring("00".length());
        }
        if (fromNumberOnly)
            return "";
        String own = ReadPhonenumber();
        if (XMPPTransfer.NormalizePhonenumber(own).startsWith("00"))
            return ReadPhonenumberPrefix(own, false);
        TelephonyManager tMgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr != null)
        {
            String iso = tMgr.getSimCountryIso();
            if (iso == null || iso.isEmpty())
                iso = tMgr.getNetworkCountryIso();
            if (iso != null && country2phone.containsKey(iso.toUpperCase()))
                return country2phone.get(iso.toUpperCase());
        }
        return "";
    }

    /**
     * A SIM that is not ready (missing, locked or no telephony) counts as absent.
     */
    public static boolean IsSimAbsent()
    {
        TelephonyManager tMgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr == null || tMgr.getSimState() != TelephonyManager.SIM_STATE_READY;
    }

    /**
     * The device id the servers know this installation by: ANDROID_ID, or a random id kept in the
     * default preferences where there is none.
     */
    public static String getAppDeviceId()
    {
        String id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty())
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            id = pref.getString("appDeviceId", "");
            if (id.isEmpty())
            {
                id = getRandomString(16);
                pref.edit().putString("appDeviceId", id).apply();
            }
        }
        return id;
    }

    public static String getRandomString(int length)
    {
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * Maker, model and Android version, URL-encoded for the "info" parameter.
     */
    public static String GetPhoneInfoString()
    {
        try
        {
            return URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }

    /**
     * The first phone number of the owner's own contact card ("Me" profile), or "".
     */
    public static String ReadPhonenumberFromMeProfile()
    {
        if (App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return "";
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        try (Cursor cur = App.getContext().getContentResolver().query(uri, new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.Contacts.Data.MIMETYPE + " = ?", new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null))
        {
            if (cur != null && cur.moveToFirst() && cur.getString(0) != null)
                return cur.getString(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * POSTs postData to urlString with the XMPP URL account and returns the answer, or null on a
     * network error or a status other than 200. Unless silent, a failure is shown in a toast.
     */
    public static String SendHttpsRequest(String urlString, String postData, boolean silent)
    {
        HttpsURLConnection connection = null;
        try
        {
            connection = (HttpsURLConnection) new URL(urlString).openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String credentials = App.XMPP_URLS_USERNAME + ":" + App.XMPP_URLS_PASSWORD;
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.DEFAULT).trim());

            try (OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream()))
            {
                wr.write(postData);
                wr.flush();
            }

            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
            {
                if (!silent)
                    XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.error) + " " + connection.getResponseCode());
                return null;
            }
            StringBuilder answer = new StringBuilder();
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()), 8192))
            {
                String line;
                while ((line = rd.readLine()) != null)
                    answer.append(line).append("\n");
            }
            return answer.toString().trim();
        }
        catch (IOException e)
        {
            XMPPTransfer.writeNetworkErrToLogFile("XMPPPhonenumber.SendHttpsRequest: " + e);
            if (!silent)
                XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.network_problem_retry));
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String askServer(String request, boolean silent)
    {
        return SendHttpsRequest(VERIFY_URL, request + "&deviceid=" + getAppDeviceId(), silent);
    }

    private static String numberParams(String phonenumber, boolean secondary)
    {
        return "phonenumber=" + phonenumber + "&secondary=" + (secondary ? "1&userid=" + App.XMPPGlobals.getMyXmppUserid() : "0");
    }

    /**
     * Gets a new access key after the server refused oldAccesskey (403). A key already replaced
     * by another request is returned as it is. Returns "" when none can be had.
     */
    public static synchronized String changeAccessKey(String oldAccesskey)
    {
        String current = App.XMPPGlobals.getMyAccesskey();
        if (!current.isEmpty() && !current.equals(oldAccesskey))
            return current;
        String phonenumber = ReadPhonenumber();
        if (phonenumber.isEmpty())
            return "";
        String answer = askServer("action=newkey&" + numberParams(phonenumber, false) + "&oldkey=" + oldAccesskey, true);
        if (answer == null || !answer.startsWith("ok:"))
            return "";
        String key = answer.substring("ok:".length());
        XMPPTransfer.putSharedPreferencesString_Cached("MyAccesskey", key);
        return key;
    }

    /**
     * Registers phonenumber (normalized, or "555" plus digits) for the main or the secondary
     * profile. noSimRead: the number was not read from the SIM, so it needs the SMS code.
     * verifyOnly: the number is registered already and is verified by SMS. Runs on a worker
     * thread; the dialogs come on the main thread.
     */
    public void StartPhonenumberverification(final String phonenumber, final boolean noSimRead, final boolean selfGenerated, final boolean verifyOnly, final boolean secondary)
    {
        mMyPhonenumber = phonenumber;
        mForSecondaryProfile = secondary;
        mSMScanceled = false;
        App.mPhonenumberVerificationIsRunning = true;
        new Thread(new Runnable()
        {
            @Override public void run()
            {
                String params = numberParams(phonenumber, secondary);
                if (selfGenerated)
                {
                    final String answer = askServer("action=check555&" + params, false);
                    if (answer == null || !(answer.equals("new") || answer.equals("exists")))
                    {
                        refused(answer, phonenumber);
                        return;
                    }
                    runOnMainThread(new Runnable()
                    {
                        public void run()
                        {
                            ShowPasswordDialogForSelfGeneratedNumber(phonenumber, answer, false);
                        }
                    });
                    return;
                }
                // A number read from the SIM is taken without SMS once a SIM has been seen.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                boolean isSimNumber = phonenumber.equals(XMPPTransfer.NormalizePhonenumber(App.XMPPGlobals.getSimNumber())) || phonenumber.equals(pref.getString("sim1Number", "")) || phonenumber.equals(pref.getString("sim2Number", ""));
                if (!noSimRead && !verifyOnly && isSimNumber && pref.getBoolean("realNumberRegistrationWithoutSMSisAllowed", false))
                {
                    String answer = askServer("action=register&" + params, false);
                    if (answer != null && answer.startsWith("ok:"))
                        finishRegistration(phonenumber, answer.substring("ok:".length()), false, secondary, "");
                    else
                        refused(answer, phonenumber);
                    return;
                }
                String answer = askServer("action=sendcode&" + params, false);
                if (answer == null || !answer.startsWith("sent:"))
                {
                    refused(answer, phonenumber);
                    return;
                }
                mNodeId = answer.substring("sent:".length());
                runOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        ShowAuthCodeDialog(phonenumber, false);
                    }
                });
            }
        }, "StartPhonenumberverification").start();
    }

    /**
     * Asks for the code the server sent by SMS. Cancelling, or losing the dialog with its
     * activity, ends the verification.
     */
    private void ShowAuthCodeDialog(final String phonenumber, boolean retry)
    {
        // the settings screen is gone: nobody can enter the code
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
        {
            mSMScanceled = true;
            DeleteNodeId();
            return;
        }
        final boolean[] answered = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.verificationCode);
        builder.setIcon(R.mipmap.ic_launcher);
        String shownNumber = phonenumber.startsWith("00") ? "+" + phonenumber.substring("00".length()) : phonenumber;
        builder.setMessage((retry ? App.getContext().getString(R.string.wrongAuthCode) + "\n" : "") + App.getContext().getString(R.string.enterAuthCode, shownNumber));
        builder.setCancelable(false);
        final EditText input = new EditText(mContext);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                answered[0] = true;
                mWaitForAuthCodeDialog = null;
                final String code = input.getText().toString().trim();
                new Thread(new Runnable()
                {
                    @Override public void run()
                    {
                        checkAuthCode(phonenumber, code);
                    }
                }, "checkAuthCode").start();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                answered[0] = true;
                mWaitForAuthCodeDialog = null;
                mSMScanceled = true;
                DeleteNodeId();
            }
        });
        mWaitForAuthCodeDialog = builder.create();
        mWaitForAuthCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override public void onDismiss(DialogInterface dialog)
            {
                if (!answered[0])
                {
                    mSMScanceled = true;
                    DeleteNodeId();
                }
            }
        });
        mWaitForAuthCodeDialog.show();
        App.fixDlgStyle(mWaitForAuthCodeDialog);
    }

    private void checkAuthCode(final String phonenumber, String code)
    {
        String answer = askServer("action=checkcode&nodeid=" + mNodeId + "&" + numberParams(phonenumber, mForSecondaryProfile) + "&code=" + code, false);
        if (answer != null && answer.startsWith("ok:"))
        {
            mNodeId = "";
            finishRegistration(phonenumber, answer.substring("ok:".length()), true, mForSecondaryProfile, "");
        }
        else if (answer == null || answer.startsWith("wrong_code"))
        {
            // a wrong code, or none reached the server: ask again
            final boolean wrong = answer != null;
            runOnMainThread(new Runnable()
            {
                public void run()
                {
                    ShowAuthCodeDialog(phonenumber, wrong);
                }
            });
        }
        else
            refused(answer, phonenumber);
    }

    /**
     * The "555" password dialog. For a new number (or a change) the password is typed twice and
     * needs 6 characters; for a number the server knows, its password is asked for. The typed
     * text is kept in mAuthorizationPWFromUser1/2, so MessSettingsActivity can show the dialog
     * again after a recreation.
     */
    public void ShowPasswordDialogForSelfGeneratedNumber(final String phonenumber, final String serverResponse, final boolean change555pw)
    {
        if (mAlert != null && mAlert.isShowing())
            return;
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
        {
            verificationEnded();
            return;
        }
        // the server step is done; from here on the dialog is the user's step
        App.mPhonenumberVerificationIsRunning = false;
        mMyPhonenumber = phonenumber;
        mServerResponse = serverResponse;
        final boolean newPassword = change555pw || !serverResponse.startsWith("exists");
        String shownNumber = phonenumber.startsWith("555") ? "555 " + phonenumber.substring("555".length()) : phonenumber;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.password555);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(App.getContext().getString(change555pw ? R.string.change555Password : (newPassword ? R.string.set555Password : R.string.enter555Password), shownNumber));
        builder.setCancelable(false);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * App.getContext().getResources().getDisplayMetrics().density);
        ll.setPadding(pad, 0, pad, 0);
        final EditText input1 = new EditText(mContext);
        final EditText input2 = new EditText(mContext);
        final TextView matchLabel = new TextView(mContext);
        input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input2.setHint(R.string.confirmPassword);
        if (mAuthorizationPWFromUser1 != null)
            input1.setText(mAuthorizationPWFromUser1);
        if (mAuthorizationPWFromUser2 != null)
            input2.setText(mAuthorizationPWFromUser2);
        ll.addView(input1);
        if (newPassword)
        {
            TextView minChars = new TextView(mContext);
            minChars.setText(R.string.minChars);
            ll.addView(matchLabel);
            ll.addView(input2);
            ll.addView(minChars);
        }
        builder.setView(ll);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                final String pw = input1.getText().toString();
                mAlert = null;
                mAuthorizationPWFromUser1 = "";
                mAuthorizationPWFromUser2 = "";
                App.mPhonenumberVerificationIsRunning = true;
                new Thread(new Runnable()
                {
                    @Override public void run()
                    {
                        if (change555pw)
                            change555Password(phonenumber, pw);
                        else
                            register555Number(phonenumber, serverResponse, pw);
                    }
                }, "password555").start();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                mAlert = null;
                XMPPPhonenumberPWPref.mChange555pw = false;
                verificationEnded();
            }
        });
        mAlert = builder.create();

        TextWatcher watcher = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                mAuthorizationPWFromUser1 = input1.getText().toString();
                mAuthorizationPWFromUser2 = input2.getText().toString();
                if (mAlert == null)
                    return;
                if (newPassword)
                    matchLabel.setText(ToastActivity.CheckPasswordMatch(mAuthorizationPWFromUser1, mAuthorizationPWFromUser2, mAlert.getButton(DialogInterface.BUTTON_POSITIVE), 6));
                else
                    mAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mAuthorizationPWFromUser1.length() > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        };
        input1.addTextChangedListener(watcher);
        input2.addTextChangedListener(watcher);
        mAlert.show();
        App.fixDlgStyle(mAlert);
        // the OK button exists only once the dialog is shown
        watcher.afterTextChanged(null);
    }

    private void register555Number(final String phonenumber, final String serverResponse, String pw)
    {
        String answer = askServer("action=register555&" + numberParams(phonenumber, mForSecondaryProfile) + "&pw=" + FileTransferActivity.sha256(pw.getBytes()), false);
        if (answer != null && answer.startsWith("ok:"))
            finishRegistration(phonenumber, answer.substring("ok:".length()), false, mForSecondaryProfile, pw);
        else if (answer != null && answer.startsWith("wrong_pw"))
        {
            XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.wrongPasswordRetry));
            runOnMainThread(new Runnable()
            {
                public void run()
                {
                    ShowPasswordDialogForSelfGeneratedNumber(phonenumber, serverResponse, false);
                }
            });
        }
        else
            refused(answer, phonenumber);
    }

    private void change555Password(String phonenumber, String pw)
    {
        String oldPw = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW");
        String answer = askServer("action=change555pw&" + numberParams(phonenumber, false) + "&accesskey=" + App.XMPPGlobals.getMyAccesskey()
                + "&pw=" + FileTransferActivity.sha256(oldPw.getBytes()) + "&newpw=" + FileTransferActivity.sha256(pw.getBytes()), false);
        if (answer != null && answer.startsWith("ok"))
        {
            XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrPW", pw);
            XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.passwordChanged));
        }
        else if (answer != null)
            XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed));
        XMPPPhonenumberPWPref.mChange555pw = false;
        verificationEnded();
    }

    /**
     * Stores the registered number and its access key, counts the change for the change limit of
     * XMPPEnterPhonenumberPref, then fetches the XMPP identity and connects.
     */
    private void finishRegistration(String phonenumber, String accesskey, boolean verified, boolean secondary, String pw555)
    {
        mNewAccesskey = accesskey;
        String old = secondary ? ReadAdditionalPhonenumber() : ReadPhonenumber();
        if (!old.isEmpty() && !old.equals(phonenumber))
        {
            // lastRealNumberChange[Add], last555NumberChange[Add], countRealNumberChanges[Add], count555NumberChanges[Add]
            String type = phonenumber.startsWith("555") ? "555Number" : "RealNumber";
            String suffix = secondary ? "Add" : "";
            long now = System.currentTimeMillis() / 1000;
            int count = FileTransferActivity.getSharedPreferencesLong("last" + type + "Change" + suffix) > now - (12 * 60 * 60) ? FileTransferActivity.getSharedPreferencesInt("count" + type + "Changes" + suffix) + 1 : 1;
            FileTransferActivity.putSharedPreferencesLong("last" + type + "Change" + suffix, now);
            FileTransferActivity.putSharedPreferencesInt("count" + type + "Changes" + suffix, count);
        }
        if (secondary)
            SaveAdditionalPhonenumber(phonenumber, verified);
        else
        {
            if (!old.isEmpty() && !old.equals(phonenumber))
                XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrOld", old);
            XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", phonenumber);
            if (verified || !old.equals(phonenumber))
                XMPPTransfer.putSharedPreferencesLong_Cached("XmppPhoneNrVerified", verified ? System.currentTimeMillis() / 1000 : 0);
            XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrPW", pw555);
            XMPPTransfer.putSharedPreferencesString_Cached("MyAccesskey", accesskey);
        }
        mNewAccesskey = "";
        verificationEnded();
        App.XMPPGlobals.setPhonenumberForSettingsSummary(phonenumber);

        XMPPTransfer transfer = new XMPPTransfer(true);
        if (transfer.sendPhonenumbersToNosAndGetJids(true))
        {
            XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.registrationOK));
            XMPPTransfer.StartXmpp(true, false);
        }
    }

    /**
     * The server refused the number (or could not be reached, answer null). An "unsupported"
     * number is blocked in XMPPEnterPhonenumberPref for two days.
     */
    private void refused(String answer, String phonenumber)
    {
        if (answer != null)
        {
            if (answer.startsWith("unsupported"))
            {
                SharedPreferences sharedPref = App.getContext().getSharedPreferences("shared_preferences_get2clouds", Context.MODE_PRIVATE);
                String unsupportedNumbers = sharedPref.getString("unsupportedNumbers", "");
                sharedPref.edit().putString("unsupportedNumbers", unsupportedNumbers + phonenumber + "#" + (System.currentTimeMillis() / 1000) + ";").apply();
                XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.numberUnsupported));
            }
            else
                XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed));
        }
        verificationEnded();
    }

    private static void verificationEnded()
    {
        mMyPhonenumber = "";
        mServerResponse = "";
        mAuthorizationPWFromUser1 = "";
        mAuthorizationPWFromUser2 = "";
        App.mPhonenumberVerificationIsRunning = false;
    }

    private static void runOnMainThread(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Drops the pending verification, here and at the server.
     */
    public void DeleteNodeId()
    {
        final String nodeId = mNodeId;
        mNodeId = "";
        if (mWaitForAuthCodeDialog != null)
        {
            try
            {
                mWaitForAuthCodeDialog.dismiss();
            }
            catch (Exception ignored)
            {
            }
            mWaitForAuthCodeDialog = null;
        }
        verificationEnded();
        if (!nodeId.isEmpty())
        {
            new Thread(new Runnable()
            {
                @Override public void run()
                {
                    askServer("action=delete&nodeid=" + nodeId, true);
                }
            }, "DeleteNodeId").start();
        }
    }

    /**
     * Stores the secondary profile's number; verified sets its verification time, a new number
     * without it clears that time.
     */
    public void SaveAdditionalPhonenumber(String phonenumber, boolean verified)
    {
        String old = ReadAdditionalPhonenumber();
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrAdd", phonenumber);
        if (verified || !old.equals(phonenumber))
            XMPPTransfer.putSharedPreferencesLong_Cached("XmppPhoneNrAddVerified", verified ? System.currentTimeMillis() / 1000 : 0);
    }

    /**
     * Unregisters the main or the secondary number: at the server unless localOnly, then here.
     * The main number also drops the XMPP account. With showResult the outcome is shown in a
     * toast. Does network work, so not on the main thread.
     */
    public void UnregisterPhonenumberCore(boolean secondary, boolean localOnly, boolean showResult)
    {
        String phonenumber = secondary ? ReadAdditionalPhonenumber() : ReadPhonenumber();
        if (phonenumber.isEmpty())
            return;
        if (!localOnly)
        {
            String answer = askServer("action=unregister&" + numberParams(phonenumber, secondary) + "&accesskey=" + App.XMPPGlobals.getMyAccesskey(), !showResult);
            if (answer == null || !answer.startsWith("ok"))
            {
                if (showResult && answer != null)
                    XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.unregisterFailed));
                return;
            }
        }
        if (!secondary)
        {
            XMPPTransfer.CloseConnection();
            App.XMPPGlobals.setMyXmppJid("");
            App.XMPPGlobals.setMyXmppPW("");
            App.XMPPGlobals.setMyXmppUserid("");
        }
        DeletePhonenumber(secondary);
        if (showResult)
            XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.numberUnregistered));
    }

    /**
     * Forgets the main (false) or the secondary (true) number with what belongs to it, and tells
     * the settings screen.
     */
    public static void DeletePhonenumber(boolean secondary)
    {
        if (secondary)
        {
            XMPPTransfer.removeSharedPreference_Cached("XmppPhoneNrAdd");
            XMPPTransfer.removeSharedPreference_Cached("XmppPhoneNrAddVerified");
        }
        else
        {
            XMPPTransfer.removeSharedPreference_Cached("XmppPhoneNr");
            XMPPTransfer.removeSharedPreference_Cached("XmppPhoneNrVerified");
            XMPPTransfer.removeSharedPreference_Cached("XmppPhoneNrPW");
            XMPPTransfer.removeSharedPreference_Cached("MyAccesskey");
        }
        App.XMPPGlobals.setPhonenumberForSettingsSummary("deleted");
    }
}
