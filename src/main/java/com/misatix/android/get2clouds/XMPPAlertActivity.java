/*
 * Shows app messages and blocking prompts from any thread by starting itself as a new-task
 * activity and letting onCreate pick a dialog from the MSG_TYPE extra. Static helpers build the
 * intent for plain OK alerts, a password prompt and a choice between the local and a cloud wallet,
 * while ShowToast posts a toast to the main looper instead. Results travel through static fields:
 * ShowAlert and AskForEncPW sleep-poll flags that the dialog buttons clear, and the wallet prompt
 * reads the file name, cloud bytes, date and amount that ShowAskForOverwriteWalletAlert stored
 * before launching.
 */
package com.misatix.android.get2clouds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XMPPAlertActivity extends Activity {
	/**
	 * Keeps a TOAST message on screen for about three seconds by showing it again on each tick;
	 * onBackPressed cancels it.
	 */
	public CountDownTimer mTimer = null;
	public Toast mToast = null;
	/**
	 * True from ShowAlert's launch until the alert's OK button is tapped; ShowAlert called with
	 * wait=true polls it.
	 */
	public static boolean mOkAlertIsOpen = false;

	public static void ShowToast(final String msg) {
		XMPPTransfer.writeXmppMsgToLogFile("ShowToast(" + msg + ")" + Log.getStackTraceString(new Exception()));

		// Network-warning toasts are throttled: they pass only while the app is in the foreground
		// and unlocked, and at most once per 30 seconds, with the last time kept in preferences in
		// seconds. Example: with the last nag at 1000 s, a warning at 1020 s is dropped, and one
		// at 1030 s is shown and stores 1030.
		if(msg.startsWith(App.getContext().getResources().getString(R.string.weak_connection)) ||
		   msg.startsWith(App.getContext().getResources().getString(R.string.noInternet))
		  ) {
			long currTime = System.currentTimeMillis()/1000;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			if(App.isForeground() && !App.isLocked() && currTime>=pref.getLong("lastNoInternetNag", 0)+30) pref.edit().putLong("lastNoInternetNag", currTime).apply();
			else return;
		}

		// Other toasts show only in the foreground and while unlocked; posting to the main looper
		// lets callers on any thread use this.
		if(App.isForeground() && !App.isLocked()) {
			//only on main UI Thread
			new Handler(App.getContext().getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public static void ShowAlert(final String msg, boolean wait) {
		Intent accIntent = new Intent(App.getContext(), XMPPAlertActivity.class);
		accIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A verification-code alert also clears the task, so it replaces any activities already in
		// that task.
		if(msg.startsWith(App.getContext().getString(R.string.verificationCode))) accIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		accIntent.putExtra("ALERT_MSG", msg);
		accIntent.putExtra("MSG_TYPE", "ALERT");
		accIntent.putExtra("DEFAULTPHONENUMBER", "");
		// Set before the launch so the wait loop below polls a flag that only the OK button
		// clears.
		mOkAlertIsOpen = true;
		App.getContext().startActivity(accIntent);
  		// Polling every 500 ms blocks the calling thread; the OK handler runs on the main thread,
  		// so a wait started there would never end.
  		while(wait && mOkAlertIsOpen) {//wait until OK has been tapped
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like ShowAlert but never waits; the NUMBER_SETTINGS extra makes the OK button open
	 * phone-number entry.
	 */
	public static void ShowAlertAndOpenPhoneNumberSettings(final String msg) {
		Intent accIntent = new Intent(App.getContext(), XMPPAlertActivity.class);
		accIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		accIntent.putExtra("ALERT_MSG", msg);
		accIntent.putExtra("MSG_TYPE", "ALERT");
		accIntent.putExtra("NUMBER_SETTINGS", true);
		accIntent.putExtra("DEFAULTPHONENUMBER", "");
		App.getContext().startActivity(accIntent);
	}

    /**
     * Wallet-prompt inputs, stored by ShowAskForOverwriteWalletAlert and read by
     * AskForOverwriteWallet in the started activity; a second call before the prompt appears
     * replaces them.
     */
    public static String mLocalFilename;
    public static byte[] mCloudData;
    public static Date mCloudLastModified;
    public static long mCloudCoins;
    public static boolean mIsWallet;
    public static boolean mIsCashCoins;

	public AlertDialog mAskForOverwriteAlert = null;
	/**
	 * Index of the selected wallet option: 0 for local, which is preselected, and 1 for cloud.
	 */
	public int mAskForOverwriteAlertChoice = 0;

	public static void ShowAskForOverwriteWalletAlert(final boolean isWallet, final boolean isCashCoins, final String localFilename, final byte[] cloudData, final Date cloudLastModified, final long cloudCoins) {
	    mLocalFilename = localFilename;
	    mCloudData = cloudData;
	    mCloudLastModified = cloudLastModified;
	    mCloudCoins = cloudCoins;
        mIsWallet = isWallet;
	    mIsCashCoins = isCashCoins;

        Intent accIntent = new Intent(App.getContext(), XMPPAlertActivity.class);
		accIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		accIntent.putExtra("MSG_TYPE", "AskForOverwriteWallet");
		App.getContext().startActivity(accIntent);
	}

	/**
	 * True while a password dialog is pending; the dialog buttons write it and waiting threads
	 * read it, hence volatile.
	 */
	public static volatile boolean mEncPWDialogOpen = false;
	/**
	 * Last password answer: empty when there is none, the typed text after OK, or the cancel
	 * marker after Cancel.
	 */
	public static volatile String mEncPW = "";

	/**
	 * Returns the password the user types, or the cancel marker if they cancel, blocking the
	 * caller until the dialog closes. An earlier answer that was not cancelled is returned again
	 * without asking.
	 */
	public static String AskForEncPW(String title, String msg) {
		Intent accIntent = new Intent(App.getContext(), XMPPAlertActivity.class);
		accIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		accIntent.putExtra("MSG_TYPE", "ASKFORENCPW");
		accIntent.putExtra("ALERT_TITLE", title);
		accIntent.putExtra("ALERT_MSG", msg);

		// The last answer is cleared only when no dialog is open, so a caller that arrives during
		// another caller's dialog waits below and then reuses that answer.
		if(!mEncPWDialogOpen) mEncPW = "";
		while(mEncPWDialogOpen) {//wait until dialog is closed
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(!mEncPW.equals("") && !mEncPW.equals("cAnCeLeD#NOS")) return mEncPW;//reuse the last user input without asking again

		// Set before starting so the second wait loop cannot fall through. A dialog that another
		// caller opened meanwhile is waited for, and its answer reused.
		boolean openedMeanwhile;
		synchronized (XMPPAlertActivity.class) {
			openedMeanwhile = mEncPWDialogOpen;
			mEncPWDialogOpen = true;
		}
		// Another caller opened a dialog first; the recursive call waits for it and returns its
		// answer, or asks again if that dialog was cancelled.
		if (openedMeanwhile) return AskForEncPW(title, msg);
		App.getContext().startActivity(accIntent);

  		while(mEncPWDialogOpen) {//wait until dialog is closed
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Holds whatever the closing button stored: the typed text or the cancel marker.
		return mEncPW;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Each helper sets only the extras its type needs; missing ones read as null or false.
		final String msg = intent.getStringExtra("ALERT_MSG");
		String title = intent.getStringExtra("ALERT_TITLE");
		String messageType = intent.getStringExtra("MSG_TYPE");
		final boolean openPhoneNumberSettings = intent.getBooleanExtra("NUMBER_SETTINGS", false);
		final boolean openNameSettings = intent.getBooleanExtra("NAME_SETTINGS", false);
		final String defaultPhonenumber = intent.getStringExtra("DEFAULTPHONENUMBER");

		// An unknown or missing type shows nothing and leaves the activity open with no dialog.
		if (messageType != null && !messageType.equals("")) {
			if (messageType.equals("ALERT")) {
				if(msg != null && !msg.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.app_name);
					builder.setIcon(R.mipmap.ic_launcher);
					builder.setMessage(msg);
					builder.setCancelable(false);
					builder.setPositiveButton(android.R.string.ok,
							 new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
									// OK runs at most one follow-up: phone-number entry, name
									// settings, or storing a default phone number when one was
									// passed.
									if(openPhoneNumberSettings) XMPPPhonenumber.EnterPhonenumber(false, false);
									else if(openNameSettings) {
										Intent intent = new Intent(App.getContext(), MessSettingsActivity.class);
										intent.putExtra("enterName", true);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										App.getContext().startActivity(intent);
									}
									else if(!defaultPhonenumber.equals("")) App.XMPPGlobals.setDefaultPhonenumber(defaultPhonenumber);

									// Clearing the flag releases a ShowAlert caller waiting with
									// wait=true.
									mOkAlertIsOpen = false;
									finish();									 
								 }
							 }
					 );
					AlertDialog alert = builder.create();
					alert.show();

					App.fixDlgStyle(alert);
				}
			}
			else if (messageType.equals("TOAST")) {
				if(msg != null && !msg.equals("")) {
					mToast = Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG);
					mToast.show();
					// Three-second countdown with one-second ticks; each tick shows the same toast
					// again, and onFinish shows it once more and closes the activity.
					mTimer = new CountDownTimer(3000, 1000) {
						public void onTick(long millisUntilFinished) {
							mToast.show();
						}

						public void onFinish() {
							mToast.show();
							finish();
						}
					};
					mTimer.start(); 
				}
			}
			else if (messageType.equals("ASKFORENCPW")) {
				ShowEncPWDialog(title, msg);
			}
			else if (messageType.equals("AskForOverwriteWallet")) {
				AskForOverwriteWallet();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Cancelling the timer stops its onFinish from showing the toast again after the activity
		// has gone.
		if(mTimer != null) { mTimer.cancel(); mTimer = null; }
		if(mToast != null) { mToast.cancel(); mToast = null; }

		finish();
	}

	@Override
	public void onStart() {
		super.onStart();

		App.setCurrentActivity(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public static AlertDialog encPWAlert;
	/**
	 * Text typed so far, kept in a static field so a re-created dialog can restore it; either
	 * button clears it.
	 */
	public static String encPWFromUser = null;

	public void ShowEncPWDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setMessage(msg);
		builder.setCancelable(false);
		final EditText encPWInput = new EditText(this);

		LinearLayout.LayoutParams lp 	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 20 dp side margins, converted to pixels with the system display density; at density 2.0
		// that is 40 px.
		lp.setMargins((int)(Resources.getSystem().getDisplayMetrics().density*20), 0, (int)(Resources.getSystem().getDisplayMetrics().density*20), 0);
		encPWInput.setLayoutParams(lp);
		RelativeLayout rlayout = new RelativeLayout(this);
		rlayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		rlayout.addView(encPWInput);
		if(encPWFromUser != null) encPWInput.setText(encPWFromUser);//restore earlier input
		encPWInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(rlayout);

		builder.setPositiveButton(android.R.string.ok,
								  new DialogInterface.OnClickListener() {
									 public void onClick(DialogInterface dialog, int id) {
										 // The answer is stored before mEncPWDialogOpen is
										 // cleared, so a polling caller that sees the flag drop
										 // reads the new text.
										 mEncPW = encPWInput.getText().toString();
										 encPWFromUser = null;
										 encPWAlert = null;
										 mEncPWDialogOpen = false;
										 finish();
									 }
								  }
		);
		builder.setNegativeButton(android.R.string.cancel,
				 new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
						 encPWFromUser = null;
						 encPWAlert = null;
						 // Cancel marker; AskForEncPW returns it but never reuses it as a saved
						 // answer.
						 mEncPW = "cAnCeLeD#NOS";
						 mEncPWDialogOpen = false;
						 finish();
					 }
				 }
		);

		encPWAlert = builder.create();
		// OK starts enabled only if restored text already has at least 6 characters; an empty
		// field starts disabled.
		encPWAlert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				encPWFromUser = encPWInput.getText().toString();
				if(encPWFromUser.length()>=6) encPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				else encPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
		});

		encPWInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
					  int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start,
							  int before, int count) {}
				@Override
				public void afterTextChanged(Editable s) {
					// After a button has run, encPWAlert is null and later edits are ignored.
					if(encPWAlert == null) return;

					encPWFromUser = encPWInput.getText().toString();
					// Same 6-character rule as on show: 5 characters keep OK disabled, and 6
					// enable it.
					if(encPWFromUser.length()>=6) encPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					else encPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
		});

		encPWAlert.show();
		App.fixDlgStyle(encPWAlert);
	}

	/**
	 * Lets the user pick which wallet to keep when a cloud copy is found. If no phone number is
	 * recorded for the local wallet, the cloud bytes are written straight to the local file
	 * without asking. Otherwise both versions are listed with their phone number, dollar value and
	 * last-change time, and only OK with the cloud entry selected overwrites the local file.
	 */
	public final void AskForOverwriteWallet() {
		String choiceTitleStr = App.getContext().getResources().getString(R.string.whichCoinsShouldBeUsed);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.mipmap.ic_launcher);

		builder.setCancelable(false);

		TextView tv = new TextView(this);
		tv.setPadding(20, 10, 20, 10);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextColor(Color.BLACK);
		tv.setText(choiceTitleStr);
		builder.setCustomTitle(tv);

		String prevPhoneNrOfWallet = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrForWallet");
		if(prevPhoneNrOfWallet == null) {//local wallet never saved: use the cloud wallet directly
			XMPPTransfer.writeBackupToLogFile("Backup: AskForOverwriteWallet: key \"XmppPhoneNrForWallet\" not exists -> local wallet never saved -> use wallet from cloud");
			try {
				FileOutputStream os = new FileOutputStream(mLocalFilename);
				try { os.write(mCloudData); } finally { os.close(); }

				// Recording the current phone number makes the next call on this path skip the
				// direct write and show the choice instead.
				XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrForWallet", App.XMPPGlobals.getMyXmppPhoneNr());
				ShowToast(App.getContext().getResources().getString(R.string.walletBackupLoaded));

				// The wallet object is re-created after its file is replaced.
				App.wallet = new Wallet();
			} catch(IOException e) { e.printStackTrace(); ShowToast(e.toString()); }
			finish();
			return;
		}

		String currPhoneNr = App.XMPPGlobals.getMyXmppPhoneNr();

		File file = new File(mLocalFilename);
		Date localLastModified = new Date(file.lastModified());
        // Local amount: the total of all currencies for a wallet, the cash total for cash coins,
        // and 0 otherwise.
        long localDataCoins = mIsWallet ? App.wallet.getTotalAllCurrencies() : mIsCashCoins ? App.wallet.getCashTotalAllCurrencies() : 0;

		String localLastModifiedTxt = DateFormat.getDateFormat(App.getContext()).format(localLastModified)
									+ " " +
                					DateFormat.getTimeFormat(App.getContext()).format(localLastModified);
		String cloudLastModifiedTxt = "";
		// A missing cloud date leaves the cloud option without a time.
		if(mCloudLastModified != null)
		cloudLastModifiedTxt = DateFormat.getDateFormat(App.getContext()).format(mCloudLastModified)
							 + " " +
							   DateFormat.getTimeFormat(App.getContext()).format(mCloudLastModified);

		// Amounts are scaled by 1e-12 and by the rate, then shown with 2 decimals; for example,
		// 500000000000 units at a rate of 40000 give 0.5 × 40000 = 20000.00 $.
		String optLocal = prevPhoneNrOfWallet + String.format(" (%.2f $, %s)", localDataCoins * 1e-12 * App.btcRate, localLastModifiedTxt);
		String optCloud = currPhoneNr + String.format(" (%.2f $, %s)", mCloudCoins * 1e-12 * App.btcRate, cloudLastModifiedTxt);

		XMPPTransfer.writeBackupToLogFile("Backup: AskForOverwriteWallet: local choice: '" + optLocal + "', cloud choice: '" + optCloud + "'");

		List<String> objects = new ArrayList<>();
		objects.add(optLocal);//index 0
		objects.add(optCloud);//index 1

		// Preselects index 0, matching the initial mAskForOverwriteAlertChoice, so pressing OK
		// without a tap keeps the local wallet.
		builder.setSingleChoiceItems(objects.toArray(new String[0]), 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAskForOverwriteAlertChoice = which;
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mAskForOverwriteAlert.dismiss();
				finish();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mAskForOverwriteAlert.dismiss();
			}
		});

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mAskForOverwriteAlert.dismiss();

				// Any other choice leaves the local file as it is and just closes the activity.
				if(mAskForOverwriteAlertChoice == 1) {//cloud chosen
					XMPPTransfer.writeBackupToLogFile("Backup: AskForOverwriteWallet: cloud chosen -> overwrite the local wallet with the wallet from the cloud");
					try {
						FileOutputStream os = new FileOutputStream(mLocalFilename);
						try { os.write(mCloudData); } finally { os.close(); }

						XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrForWallet", App.XMPPGlobals.getMyXmppPhoneNr());
						App.wallet = new Wallet();
					} catch(IOException e) { e.printStackTrace(); ShowToast(e.toString()); }
				}
				finish();
			}
		});

		mAskForOverwriteAlert = builder.create();
		mAskForOverwriteAlert.show();

		App.fixDlgStyle(mAskForOverwriteAlert);
	}
}
