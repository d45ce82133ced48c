/*
 * Shows toasts, message boxes and password prompts on behalf of any thread, and logs and reports
 * errors to a remote log endpoint. Static helpers launch this activity with a MSG_TYPE extra, then
 * poll a volatile static flag once a second until a dialog listener on the UI thread clears it,
 * and return a result left in a static field (mMsgBoxRet, mFiletransferEncPW or mMasterLockPW).
 * onCreate dispatches on MSG_TYPE to one Show... method, which builds an AlertDialog, keeps it in
 * a static field and finishes the activity once the user answers. ShowToastAndSendLog writes each
 * message to the log file, may post a report through SendErrorMsgToNos on its own thread, and then
 * shows a toast. Because flags and results are static, two pending requests of the same kind would
 * share them.
 */
package com.misatix.android.get2clouds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Activity that hosts one dialog or toast per launch; the static methods are the entry points for
 * other code, while the instance methods run on its UI thread and write back into the static
 * fields.
 */
public class ToastActivity extends Activity {

	/**
	 * Text of the latest ToastMessageBox request; ShowToastMsgBox shows its dialog only while the
	 * intent's text still equals it, and the timeout path clears it to an empty string.
	 */
	public static String	mCurrentMsgBoxText;
	/**
	 * Read once a second by the waiting helper threads and cleared by dialog listeners on the UI
	 * thread; volatile makes the cleared value visible to the polling thread.
	 */
	public static volatile boolean mMessageBoxIsOpen = false;
	/**
	 * Last message box built by a Show...MsgBox method; ToastMessageBox dismisses it on timeout,
	 * and the keep-choice and please-wait listeners dismiss it themselves.
	 */
	public static AlertDialog mMsgBoxAlert = null;
	// choices start with 1
	public static int		mMsgBoxRet;
	/**
	 * Text typed into the password fields, held in statics so a newly created password dialog
	 * refills its fields; cleared when a dialog is confirmed or canceled.
	 */
	public static String input1Text=null, input2Text=null;

	/**
	 * Result of the file-transfer password dialogs: empty before an answer or after the
	 * new-password dialog is canceled, 'canceled' after Cancel on the entry dialog, otherwise the
	 * typed password.
	 */
	public static String mFiletransferEncPW = "";
	public static AlertDialog	mFiletransferEncPWAlert = null;
	/**
	 * Set before the activity starts and cleared by the dialog's listeners; both file-transfer
	 * Ask... helpers wait on it.
	 */
	public static volatile boolean mFiletransferEncPWDialogOpen = false;
	/**
	 * Same result convention as mFiletransferEncPW, for the master lock dialogs, with
	 * mMasterLockPWDialogOpen as its wait flag.
	 */
	public static String mMasterLockPW = "";
	public static AlertDialog	mMasterLockPWAlert = null;
	public static volatile boolean mMasterLockPWDialogOpen = false;


	/**
	 * exp is the whole power of 1024 at or below bytes and picks the unit letter (1 = K up to 6 =
	 * E); fewer decimals are printed as the value grows. Example: 1536 gives exp 1, 1.5 and '1.50
	 * KB'; 150000 gives 146.48 and '146 KB'. Values below 1024 come back as a bare number with no
	 * unit.
	 */
	public static String humanReadableByteCount(long bytes) {
		if (bytes < 1024) return "" + bytes;
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		String pre = ("" + "KMGTPE").charAt(exp-1) + "";
		double dbytes = bytes / Math.pow(1024, exp);
		if (dbytes < 10)
			return String.format("%.2f %sB", dbytes, pre);
		else if (dbytes < 100)
			return String.format("%.1f %sB", dbytes, pre);
		else
			return String.format("%d %sB", (long)dbytes, pre);
	}

	/**
	 * Shows and reports with a debug note; the caller-frame search below skips this wrapper frame.
	 */
	public static void ShowToast(String txt, int status, String dbg) {
		ShowToastAndSendLog(txt, status, dbg, false, false);
	}
	/**
	 * Shows the toast and logs locally but never sends a remote report, because noNosReport is
	 * true; a non-zero status is still appended to the text.
	 */
	public static void ShowToastSendNoLog(String txt, int status) {
		ShowToastAndSendLog(txt, status, null, false, true);
	}
	/**
	 * Reports only: sendLogOnly makes ShowToastAndSendLog return before any toast, and it also
	 * opens the report block for status 0 or negative values.
	 */
	public static void SendLogToNos(String txt, int status) {
		ShowToastAndSendLog(txt, status, "", true, false);
	}
	/**
	 * Resetting the nag timestamp lets the 30-second throttle in ShowToastAndSendLog pass a
	 * no-internet message at once; status 0 means no report is sent.
	 */
	public static void ShowToastNoInternet(String txt) {
		Context ctx = App.getContext();
		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(ctx);
		settings.edit().putLong("lastNoInternetNag", 0).apply(); // send immediately
		ShowToastAndSendLog(txt, 0, null, false, true);
	}
	/**
	 * Logs the call, drops everything after a user cancel, throttles connectivity nags, records
	 * the caller's frame, writes the network-error log, may report remotely, then shows a toast
	 * and blocks the caller for three seconds. Status 0 marks 'no internet' and is reported only
	 * with sendLogOnly.
	 */
	public static void ShowToastAndSendLog(String txt, int status, String dbg, boolean sendLogOnly, boolean noNosReport) {
		// A null dbg becomes empty so the concatenations and the length check below never see
		// null.
		if(dbg==null)
			dbg = "";
		XMPPTransfer.writeCloudTransferToLogFile("ShowToastAndSendLog(" + txt + ", " + status + ", " + dbg + ", " + sendLogOnly + ")");

		// nothing is shown or sent if the user canceled the transfer
		if(ProgressActivity.mProgressCanceled){
			return;
		}
		// do not nag for 'weak connection' or 'no internet':
		// - if app is in background
		// - if app is locked
		// - 30 sec. have not yet passed since last toast
		else if ( txt.startsWith(App.getContext().getResources().getString(R.string.weak_connection))
				|| txt.startsWith(App.getContext().getResources().getString(R.string.noInternet)) ) {
			// Seconds, matching the stored lastNoInternetNag value; a nag passed at second 1000
			// suppresses further ones until now reaches 1030.
			long now = System.currentTimeMillis() / 1000;
			Context ctx = App.getContext();
			SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(ctx);
			// Returning here also skips the log line, the report and the toast, not just the
			// toast.
			if (!App.isForeground() || App.isLocked() || now < settings.getLong("lastNoInternetNag", 0)+30)
				return;
			// Saved only when a nag passes, so suppressed nags do not extend the 30-second window.
			settings.edit().putLong("lastNoInternetNag", now).apply();
		}

		// stack trace of the caller only for status < 10000
		String trace = "";
		// Statuses of 10000 and up skip the frame lookup, so their log line and report carry no
		// trace.
		if (status < 10000) {
			// Frames run from innermost outward, so the frame right after ShowToastAndSendLog
			// belongs to whoever called it.
			StackTraceElement[] elem = Thread.currentThread().getStackTrace();

			// find the caller of ShowToastAndSendLog, skipping the ShowToast/SendLogToNos wrappers
			int ind = 0;
			// The loop leaves ind one past the first frame naming ShowToastAndSendLog, which is
			// that method's caller.
			while (ind < elem.length) {
				String st = elem[ind].toString();
				ind++;
				if (st.contains("ShowToastAndSendLog"))
					break;
			}
			String st = elem[ind].toString();
			// Only the ShowToast and SendLogToNos wrappers are skipped; calls through
			// ShowToastSendNoLog or ShowToastNoInternet record that wrapper's own frame.
			if (st.contains("SendLogToNos(") || st.contains("ShowToast(")) {
				ind++;
			}

			if (ind < elem.length) {
				StackTraceElement e = elem[ind];
				trace += "\n@" + e.getFileName() + ":" + e.getClassName() + ":" +
						e.getMethodName() + ":" + e.getLineNumber();
			}
		}

		String txt2 = txt;
		// Example: txt 'Upload failed', status 503 and dbg 'x' give 'Upload failed (503) x',
		// followed by the trace when present.
		if (status !=0) txt2 = txt2 + " (" + status + ")";
		txt2 += " " + dbg;

		// write message to log file along with stack trace
		if (trace.length()>0) txt2 = txt2 + " " + trace;
		// Written for every message that got past the cancel and throttle checks, whether or not
		// it is later reported or shown.
		XMPPTransfer.writeNetworkErrToLogFile(txt2);


		// send error report (0 is used for 'no internet')
		if(status > 0 || sendLogOnly) {

			// these statuses are neither shown nor reported
			if (status==404 || status==409 || status==405)
				return;


			// append the status text
			if (status == 507)
				txt = txt + " ('" + App.getContext().getResources().getString(R.string.cloudFull) + "')";
			else if (status < 400 || status >= 700)
				txt = txt + " (" + status + ")";
			else {
				// Statuses 400 to 699 other than 507 get the number on a new line plus, when
				// known, the reason phrase; 503 yields '\nstatus: 503 ('Service Unavailable,
				// please try again later')'. 404, 405 and 409 returned just above, so they are
				// never reported or shown.
				txt += "\nstatus: " + status;
				String msg = "";
				// 600 and 601 are not standard HTTP codes but are given phrases here as well; any
				// unlisted status leaves msg empty.
				switch (status) {
					case 400:
						msg = "Bad Request";
						break;
					case 401:
						msg = "Unauthorized";
						break;
					case 402:
						msg = "Payment Required";
						break;
					case 403:
						msg = "Forbidden";
						break;
					case 404:
						msg = "Not Found";
						break;
					case 405:
						msg = "Method Not Allowed";
						break;
					case 406:
						msg = "Not Acceptable";
						break;
					case 408:
						msg = "Request Timeout";
						break;
					case 409:
						msg = "Conflict";
						break;
					case 410:
						msg = "Gone";
						break;
					case 411:
						msg = "Length Required";
						break;
					case 412:
						msg = "Precondition Failed";
						break;
					case 413:
						msg = "Request Entity Too Large";
						break;
					case 414:
						msg = "Request-URI Too Long";
						break;
					case 415:
						msg = "Unsupported Media Type";
						break;
					case 416:
						msg = "Requested range not satisfiable";
						break;
					case 417:
						msg = "Expectation Failed";
						break;
					case 420:
						msg = "Policy Not Fulfilled";
						break;
					case 421:
						msg = "There are too many connections from your internet address";
						break;
					case 422:
						msg = "Unprocessable Entity";
						break;
					case 423:
						msg = "Locked";
						break;
					case 424:
						msg = "Failed Dependency";
						break;
					case 425:
						msg = "Unordered Collection";
						break;
					case 426:
						msg = "Upgrade Required";
						break;
					case 429:
						msg = "Too Many Requests";
						break;
					case 444:
						msg = "No Response";
						break;
					case 451:
						msg = "Unavailable For Legal Reasons";
						break;

					case 500:
						msg = "Internal Server Error";
						break;
					case 501:
						msg = "Not Implemented";
						break;
					case 502:
						msg = "Bad Gateway";
						break;
					case 503:
						msg = "Service Unavailable, please try again later";
						break;
					case 504:
						msg = "Gateway Time-out";
						break;
					case 505:
						msg = "HTTP Version not supported";
						break;
					case 506:
						msg = "Variant Also Negotiates";
						break;
					case 507:
						msg = "Insufficient Storage";
						break;
					case 509:
						msg = "Bandwidth Limit Exceeded";
						break;
					case 510:
						msg = "Not Extended";
						break;

					case 600:
						msg = "Internal Error";
						break;
					case 601:
						msg =  "Unknown Host";
						break;
				}
				// An unlisted status such as 418 ends with only the '\nstatus: 418' line.
				if (msg.length() > 0)
					txt = txt + " ('" + msg + "')";
			}


			// Device id, package name and version name identify the sender at the start of the
			// report line.
			String thisPhone = XMPPPhonenumber.getAppDeviceId();
			String appId = App.getContext().getPackageName();
			String appVer = "";

			// If the lookup fails appVer stays empty and the report is still sent.
			try {
				appVer = App.getContext().getPackageManager().getPackageInfo(appId, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// No report when noNosReport is set or for statuses 401, 507, 601, 1754 and 1854;
			// these are still shown as a toast further down.
			if (!noNosReport &&
					!(status == 401 || status == 507 || status == 601 ||
							status == 1754 || status == 1854)) {
				// Caps the debug text at 4096 characters to bound the size of the report.
				if (dbg.length()>4096)
					dbg = dbg.substring(0, 4096);
				// Report format: 'device:package:version, msg: "...", trace: "...", dbg: "..."',
				// with the trace's newlines turned into spaces. The request runs on its own
				// thread, so this call does not wait for it.
				SendErrorMsgToNos(thisPhone + ":" + appId + ":" + appVer + ", msg: \"" + txt + "\", trace: \"" + trace.replace("\n", " ") + "\", dbg: \"" + dbg + "\"");
			}
		}


		// if 'send log only' flag is set, return now
		if (sendLogOnly) return;


		// first check if app is in foreground
		if (!App.isForeground() || App.isLocked()) return;

		// The application context is not an activity, so starting one from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		Context ctx = App.getContext();
		Intent intent = new Intent(ctx, ToastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("MSG", txt);
		// onCreate handles this type by showing the toast and finishing after three seconds.
		intent.putExtra("MSG_TYPE", "TOAST");
		ctx.startActivity(intent);

		// block for 3 sec.
		for(int i=3; i>0; i--)
			try {
				// Three one-second sleeps match the activity's three-second toast, so several
				// calls in a row are spaced out; on the UI thread this would freeze it for that
				// time.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Uses the app name as title, since ShowToastMsgBox falls back to it for an empty title.
	 */
	public static void ToastMessageBox(String txt) {
		ToastMessageBox(txt, "");
	}

	/**
	 * Shows a dismissable box that closes itself about four seconds after launch unless the user
	 * closes it first; returns at once when the app is in the background or locked.
	 */
	public static void ToastMessageBox(String txt, String title) {
		// first check if app is in foreground
		if (!App.isForeground() || App.isLocked()) return;

		Context ctx = App.getContext();

		Intent intent = new Intent(ctx, ToastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("TITLE", title);
		intent.putExtra("MSG", txt);
		intent.putExtra("MSG_TYPE", "TOASTMSGBOX");
		// Set before startActivity so that ShowToastMsgBox, which compares against it, accepts
		// this request.
		mCurrentMsgBoxText = txt;
		ctx.startActivity(intent);

		// The loop below ends once ShowToastMsgBox's dismiss listener or the timeout branch clears
		// this.
		mMessageBoxIsOpen = true;

		// Trace: i is 3, 2, 1 and then 0 after the fourth sleep, so the timeout branch runs once
		// after about four seconds; later passes have negative i and only wait.
		for(int i=3; mMessageBoxIsOpen; i--) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (i == 0) {
				// Dismissing fires ShowToastMsgBox's dismiss listener, which clears the flag and
				// finishes the activity; exceptions from dismiss are ignored.
				if (mMsgBoxAlert != null) {
					try {
						mMsgBoxAlert.dismiss();
					} catch (Exception e) {}
				} else {
					// With no dialog object to dismiss, the flag and text are cleared here so the
					// loop ends.
					mCurrentMsgBoxText = "";
					mMessageBoxIsOpen = false;
				}
			}
		}
	}


	/**
	 * Returns 1 for OK and 2 for No; unlike ToastMessageBox it does not check the foreground
	 * state, and it waits with no timeout until a button is pressed.
	 */
	public static int YesNoMessageBox(String txt) {
		Context ctx = App.getContext();

		Intent intent = new Intent(ctx, ToastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("MSG", txt);
		intent.putExtra("MSG_TYPE", "YESNOMSGBOX");
		ctx.startActivity(intent);

		mMessageBoxIsOpen = true;

		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (mMessageBoxIsOpen);

		// The button listener writes this before clearing the flag, so it holds this answer when
		// the loop exits.
		return mMsgBoxRet;
	}

	/**
	 * Returns 1 for OK and 2 for Cancel, waiting until one is pressed.
	 */
	public static int PleaseWaitMessageBox(String txt) {
		Context ctx = App.getContext();

		Intent intent = new Intent(ctx, ToastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("MSG", txt);
		intent.putExtra("MSG_TYPE", "PLEASEWAITMSGBOX");
		ctx.startActivity(intent);

		mMessageBoxIsOpen = true;

		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (mMessageBoxIsOpen);
		// Cleared so ToastMessageBox's timeout finds no leftover dialog to call dismiss on.
		mMsgBoxAlert = null;

		return mMsgBoxRet;
	}

	/**
	 * Cancelable variant.
	 */
	public static int KeepChoiceMessageBox(String txt) {
		return KeepChoiceMessageBox(txt, true);
	}

	/**
	 * txt is 'prompt;option1;option2;...'. Returns the 1-based index of the chosen option, or the
	 * option count plus one when canceled; 'Keep which?;Local;Cloud' returns 1, 2 or 3. Without
	 * cancelable there is no Cancel button and back does not close the box.
	 */
	public static int KeepChoiceMessageBox(String txt, boolean cancelable) {
		Context ctx = App.getContext();

		Intent intent = new Intent(ctx, ToastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("MSG", txt);
		intent.putExtra("MSG_TYPE", (cancelable) ? "KEEPCHOICEMSGBOX" : "KEEPCHOICEMSGBOX_NOCANCEL");
		ctx.startActivity(intent);

		mMessageBoxIsOpen = true;

		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (mMessageBoxIsOpen);

		return mMsgBoxRet;
	}

	/**
	 * Asks for a new password typed twice; returns it once both fields match with at least 6
	 * characters, or an empty string if the dialog is canceled.
	 */
	public static String AskForNewFiletransferEncPW() {
		Context ctx = App.getContext();

		Intent intent = new Intent(ctx, ToastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("CREATEPW", true);
		intent.putExtra("MSG_TYPE", "ASKFORFILETRANSFERENCPW");
		// Reset and flag set before startActivity, so a stale value or flag from an earlier prompt
		// cannot end the wait early.
		mFiletransferEncPW = "";
		mFiletransferEncPWDialogOpen = true;
		ctx.startActivity(intent);

		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (mFiletransferEncPWDialogOpen);

		return mFiletransferEncPW;
	}

	/**
	 * Asks for an existing password; retry adds the wrong-password message. Returns the typed
	 * text, or 'canceled' for Cancel.
	 */
	public static String AskForFiletransferEncPW(boolean retry) {
		Context ctx = App.getContext();

		Intent intent = new Intent(ctx, ToastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("CREATEPW", false);
	    intent.putExtra("RETRY", retry);
		intent.putExtra("MSG_TYPE", "ASKFORFILETRANSFERENCPW");
		mFiletransferEncPW = "";
		mFiletransferEncPWDialogOpen = true;
		ctx.startActivity(intent);

		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (mFiletransferEncPWDialogOpen);

		return mFiletransferEncPW;
	}

	/**
	 * Works like AskForFiletransferEncPW; with unlockApp the dialog also clears
	 * FunctionChoiceActivity.mAppIsLocked when the text matches the stored masterPassword
	 * preference. The returned text is not checked here.
	 */
	public static String AskForMasterLockPW(boolean retry, boolean unlockApp) {
		Context ctx = App.getContext();

		Intent intent = new Intent(ctx, ToastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("CREATEPW", false);
	    intent.putExtra("RETRY", retry);
	    intent.putExtra("UNLOCKLAPP", unlockApp);
		intent.putExtra("MSG_TYPE", "ASKFORMASTERLOCKPW");
		mMasterLockPW = "";
		mMasterLockPWDialogOpen = true;
		ctx.startActivity(intent);

		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (mMasterLockPWDialogOpen);

		return mMasterLockPW;
	}

	/**
	 * Dispatches on MSG_TYPE; each branch shows one dialog whose listeners later finish the
	 * activity, and a missing type finishes at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		final String title = intent.getStringExtra("TITLE");
		final String msg = intent.getStringExtra("MSG");
		final String msgType = intent.getStringExtra("MSG_TYPE");

		if(msgType==null) {
			finish();
			return;
		}

		if(msgType.equals("TOAST")) {
			if(msg!=null && !msg.equals("")) {
				final Toast toast = Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG);
				toast.show();
				// Ticks about once a second for three seconds, re-showing the toast each time,
				// then finishes the activity; ShowToastAndSendLog sleeps for the same three
				// seconds.
				new CountDownTimer(3000, 1000) {
					public void onTick(long millisUntilFinished) {toast.show();}
					public void onFinish() {toast.show(); finish();}
				}.start();
			}
		}
		else if(msgType.equals("ASKFORFILETRANSFERENCPW")) {
			boolean createPW = intent.getBooleanExtra("CREATEPW", false);
			boolean retry = intent.getBooleanExtra("RETRY", false);

			// CREATEPW picks the two-field creation dialog over the single-field entry dialog.
			if(createPW)
				ShowNewFiletransferEncPWDialog();
			else
				ShowFiletransferEncPWDialog(retry);
		}
		else if(msgType.equals("ASKFORMASTERLOCKPW")) {
			boolean createPW = intent.getBooleanExtra("CREATEPW", false);
			boolean retry = intent.getBooleanExtra("RETRY", false);
			// This key must be spelled exactly as AskForMasterLockPW puts it, or unlockApp reads
			// as false.
			boolean unlockApp = intent.getBooleanExtra("UNLOCKLAPP", false);

			if(createPW)
				ShowNewMasterLockPWDialog();
			else
				ShowMasterLockPWDialog(retry, unlockApp);
		}
		else if(msgType.equals("YESNOMSGBOX")) {
			if(msg!=null && !msg.equals("")) {
				ShowYesNoMsgBox(msg);
			}
		}
		else if(msgType.equals("TOASTMSGBOX")) {
			if(msg!=null && !msg.equals("")) {
				ShowToastMsgBox(msg, title);
			}
		}
		else if(msgType.equals("KEEPCHOICEMSGBOX") || msgType.equals("KEEPCHOICEMSGBOX_NOCANCEL")) {
			if(msg!=null && !msg.equals("")) {
				// First field is the prompt and the rest become options; 'Keep?;A;B' gives prompt
				// 'Keep?' and options [A, B]. A message with no ';' gives an empty option list.
				List<String> lines = Arrays.asList(msg.split(";"));
				// The third argument is true only for the cancelable type.
				ShowKeepChoiceMsgBox(lines.get(0),
						new ArrayList<>(lines.subList(1, lines.size())), msgType.equals("KEEPCHOICEMSGBOX"));
			}
		}
		else if(msgType.equals("PLEASEWAITMSGBOX")) {
			if(msg!=null && !msg.equals("")) {
				ShowPleaseWaitMsgBox(msg);
			}
		}
    }


	/**
	 * OK is a plain Button in the layout rather than a dialog button, so a click never dismisses
	 * the dialog by itself; its handler decides whether to close.
	 */
	public final void ShowNewFiletransferEncPWDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setencpw);
		builder.setIcon(R.mipmap.ic_launcher);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(llParam);

		final EditText input1 = new EditText(this);
		final EditText input2 = new EditText(this);

		// Prefilling from the statics restores text typed into an earlier instance of this dialog.
		input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (input1Text != null)
			input1.setText(input1Text);
		input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (input2Text != null)
			input2.setText(input2Text);
		else
			input2.setHint(getString(R.string.confirmPassword));

		final TextView    view = new TextView(this); // spacer at top
		final TextView matchLabel = new TextView(this); // = / !=
		final TextView minCharsLabel = new TextView(this); // minimum length hint
		final TextView    view1 = new TextView(this); // spacer above OK button
		final TextView    view2 = new TextView(this); // spacer below OK button
		final TextView    view3 = new TextView(this); // spacer below OK button

		view.setText("");
		minCharsLabel.setText(getString(R.string.minChars));
		minCharsLabel.setPadding(10, 0, 0, 0);
		view1.setText("");
		view2.setText("");
		view3.setText("");

		final Button buttonOK = new Button(this);
		buttonOK.setText(getString(android.R.string.ok));
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonOK.setLayoutParams(lp2);

		ll.addView(view);
		ll.addView(input1);
		ll.addView(matchLabel);
		ll.addView(input2);
		ll.addView(minCharsLabel);
		ll.addView(view1);
		ll.addView(buttonOK);
		ll.addView(view2);
		ll.addView(view3);
		builder.setView(ll);

		// Back or an outside tap cancels, since the builder stays cancelable; the flag clears
		// without setting mFiletransferEncPW, so the caller gets an empty string.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mFiletransferEncPWDialogOpen = false;
				try {
					mFiletransferEncPWAlert.dismiss();
				} catch (Exception e) {}
				mFiletransferEncPWAlert = null;
				mFiletransferEncPWAlert = null;
				input1Text = null;
				input2Text = null;
				finish();
			}
		});

		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-applies the rule CheckPasswordMatch uses for the button, at least 6
				// characters and equal fields; on failure it returns and the dialog stays open
				// with the text saved.
				input1Text = input1.getText().toString();
				input2Text = input2.getText().toString();
				if(input1Text.length()<6)
					return;
				if(!input1Text.equals(input2Text))
					return;

				// The result is stored before the flag clears, so the polling thread reads the
				// password and not an empty string.
				mFiletransferEncPW = input1Text;
				mFiletransferEncPWDialogOpen = false;
				input1Text = null;
				input2Text = null;
				try {
					mFiletransferEncPWAlert.dismiss();
				} catch (Exception e) {}
				mFiletransferEncPWAlert = null;
				finish();
			}
		});

		mFiletransferEncPWAlert = builder.create();
		// Runs the check once on show, so a prefilled pair sets the label and OK state right away;
		// with both fields empty OK starts disabled.
		mFiletransferEncPWAlert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				matchLabel.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), buttonOK, 6));
			}

		});
		// Both fields re-run the check after every edit, which also saves their text into
		// input1Text and input2Text.
		input1.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				matchLabel.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), buttonOK, 6));
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		input2.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				matchLabel.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), buttonOK, 6));
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		mFiletransferEncPWAlert.show();
		App.fixDlgStyle(mFiletransferEncPWAlert);
	}

	/**
	 * Saves both texts to the statics, then returns a bold label: green '=' with OK enabled when
	 * pw1 has at least minLength characters and equals pw2, red '=' when equal but short, red '≠'
	 * when different, OK disabled in both. With minLength 6, 'abc12'/'abc12' gives red '='. A null
	 * button is skipped.
	 */
	public static CharSequence CheckPasswordMatch(String pw1, String pw2, Button buttonOK, int minLength) {
		input1Text = pw1;
		input2Text = pw2;
		if(input1Text.length() >= minLength && (input1Text.equals(input2Text))){
			Spanned matchText = Html.fromHtml("<b><big><font color='green'>" + "&nbsp;=" + "</font></big></b>");
			if (buttonOK != null)
				buttonOK.setEnabled(true);
			return matchText;
		} else {
			Spanned matchText;
			if (input1Text.equals(input2Text)) // passwords match but are too short
				matchText= Html.fromHtml("<b><big><font color='red'>" + "&nbsp;=" + "</font></big></b>");
			else // passwords don't match
				matchText= Html.fromHtml("<b><big><font color='red'>" + "&nbsp;&ne;" + "</font></big></b>");
			if (buttonOK != null)
				buttonOK.setEnabled(false);
			return matchText;
		}
	}

	/**
	 * Not cancelable, so only OK or Cancel ends it; both are real dialog buttons and close the
	 * dialog when clicked.
	 */
	public final void ShowFiletransferEncPWDialog(boolean retry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enterencpw);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setCancelable(false);
		if (retry) builder.setMessage(getString(R.string.wrongPasswordRetry));

		final EditText input = new EditText(this);
		ViewGroup.MarginLayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// 20 dp side margins converted to pixels; at density 2.0 that is 40 px on each side.
		param.setMargins(
				(int)(20 * Resources.getSystem().getDisplayMetrics().density), 0,
				(int)(20 * Resources.getSystem().getDisplayMetrics().density), 0);
		input.setLayoutParams(param);

		RelativeLayout container = new RelativeLayout(this);
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		container.setLayoutParams(mainParams);
		container.addView(input);
		if (input1Text != null)
			input.setText(input1Text);

		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(container);


		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stored before the flag clears, so the waiting thread reads it.
				mFiletransferEncPW = input.getText().toString();
				input1Text = null;
				mFiletransferEncPWAlert = null;
				mFiletransferEncPWDialogOpen = false;
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				input1Text = null;
				mFiletransferEncPWAlert = null;
				// Value the caller receives for Cancel.
				mFiletransferEncPW = "canceled";
				mFiletransferEncPWDialogOpen = false;
				finish();
			}
		});

		mFiletransferEncPWAlert = builder.create();

		// Attached after the prefill, so setText above does not call it; on later edits OK is
		// enabled only at 6 or more characters.
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				input1Text = input.getText().toString();
				if (input1Text.length() < 6) {
					mFiletransferEncPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					mFiletransferEncPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// getButton in the watcher returns a button only after show(), and typing is only possible
		// from here on.
		mFiletransferEncPWAlert.show();
		App.fixDlgStyle(mFiletransferEncPWAlert);
	}


	/**
	 * Same layout and checks as ShowNewFiletransferEncPWDialog, but the accepted password is also
	 * saved under the masterPassword preference.
	 */
	public final void ShowNewMasterLockPWDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setMasterlockPW);
		builder.setIcon(R.mipmap.ic_launcher);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(llParam);

		final EditText input1 = new EditText(this);
		final EditText input2 = new EditText(this);

		input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (input1Text != null)
			input1.setText(input1Text);
		input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (input2Text != null)
			input2.setText(input2Text);
		else
			input2.setHint(getString(R.string.confirmPassword));

		final TextView    view = new TextView(this); // spacer at top
		final TextView matchLabel = new TextView(this); // = / !=
		final TextView minCharsLabel = new TextView(this); // minimum length hint
		final TextView    view1 = new TextView(this); // spacer above OK button
		final TextView    view2 = new TextView(this); // spacer below OK button
		final TextView    view3 = new TextView(this); // spacer below OK button

		view.setText("");
		minCharsLabel.setText(getString(R.string.minChars));
		minCharsLabel.setPadding(10, 0, 0, 0);
		view1.setText("");
		view2.setText("");
		view3.setText("");

		final Button buttonOK = new Button(this);
		buttonOK.setText(getString(android.R.string.ok));
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonOK.setLayoutParams(lp2);

		ll.addView(view);
		ll.addView(input1);
		ll.addView(matchLabel);
		ll.addView(input2);
		ll.addView(minCharsLabel);
		ll.addView(view1);
		ll.addView(buttonOK);
		ll.addView(view2);
		ll.addView(view3);
		builder.setView(ll);


		// Canceling leaves mMasterLockPW at the empty string AskForMasterLockPW set before launch.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mMasterLockPWDialogOpen = false;
				try {
					mMasterLockPWAlert.dismiss();
				} catch (Exception e) {}
				mMasterLockPWAlert = null;
				mMasterLockPWAlert = null;
				input1Text = null;
				input2Text = null;
				finish();
			}
		});

		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				input1Text = input1.getText().toString();
				input2Text = input2.getText().toString();
				if(input1Text.length()<6)
					return;
				if(!input1Text.equals(input2Text))
					return;

				mMasterLockPW = input1Text;
				// Persisted before the flag clears, so the preference is already stored when the
				// caller resumes.
				FileTransferActivity.putSharedPreferencesString("masterPassword", mMasterLockPW);
				mMasterLockPWDialogOpen = false;
				input1Text = null;
				input2Text = null;
				try {
					mMasterLockPWAlert.dismiss();
				} catch (Exception e) {}
				mMasterLockPWAlert = null;
				finish();
			}
		});

		mMasterLockPWAlert = builder.create();
		mMasterLockPWAlert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				matchLabel.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), buttonOK, 6));
			}

		});
		input1.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				matchLabel.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), buttonOK, 6));
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		input2.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				matchLabel.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), buttonOK, 6));
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		mMasterLockPWAlert.show();
		App.fixDlgStyle(mMasterLockPWAlert);
	}


	/**
	 * Entry dialog for the master password; unlike the file-transfer one it accepts an empty
	 * field, and with unlockApp it unlocks the app on a match.
	 */
	public final void ShowMasterLockPWDialog(boolean retry, final boolean unlockApp) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enterMasterlockPW);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setCancelable(false);
		if (retry) builder.setMessage(getString(R.string.wrongPasswordRetry));

		final EditText input = new EditText(this);
		ViewGroup.MarginLayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		param.setMargins(
				(int)(20 * Resources.getSystem().getDisplayMetrics().density), 0,
				(int)(20 * Resources.getSystem().getDisplayMetrics().density), 0);
		input.setLayoutParams(param);

		RelativeLayout container = new RelativeLayout(this);
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		container.setLayoutParams(mainParams);
		container.addView(input);
		if (input1Text != null)
			input.setText(input1Text);

		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(container);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mMasterLockPW = input.getText().toString();

				// Only a matching entry clears the lock; a wrong one just returns the typed text.
				if (unlockApp) {
					String MLpassword = FileTransferActivity.getSharedPreferencesString("masterPassword");
					if (mMasterLockPW.equals(MLpassword)) {
						FunctionChoiceActivity.mAppIsLocked = false;
					}
				}
				input1Text = null;
				mMasterLockPWAlert = null;
				mMasterLockPWDialogOpen = false;
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				input1Text = null;
				mMasterLockPWAlert = null;
				mMasterLockPW = "canceled";
				mMasterLockPWDialogOpen = false;
				finish();
			}
		});

		mMasterLockPWAlert = builder.create();

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The null check skips the button update once OK or Cancel has cleared the static
				// dialog field.
				if (mMasterLockPWAlert != null) {
					input1Text = input.getText().toString();
					// OK stays enabled for an empty field or for 6 or more characters; 3
					// characters disable it, 0 or 6 enable it.
					if (input1Text.length() != 0 && input1Text.length() < 6) {
						mMasterLockPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					} else {
						mMasterLockPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		mMasterLockPWAlert.show();
		App.fixDlgStyle(mMasterLockPWAlert);
	}

	/**
	 * Fixed app-name title and not cancelable, so the caller only resumes through OK (1) or No
	 * (2).
	 */
	public final void ShowYesNoMsgBox(String txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setCancelable(false);
        builder.setMessage(txt);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) { mMsgBoxRet = 1; mMessageBoxIsOpen = false; finish(); }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) { mMsgBoxRet = 2; mMessageBoxIsOpen = false; finish(); }
        });

		mMsgBoxAlert=builder.create();
        mMsgBoxAlert.show();
		App.fixDlgStyle(mMsgBoxAlert);
	}

	public final void ShowToastMsgBox(String txt, String title) {
		// Shows nothing unless this intent's text is still the one ToastMessageBox last requested.
		if(!mCurrentMsgBoxText.equals(txt)) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if(title!=null && !title.equals(""))
			builder.setTitle(title);
		else
			builder.setTitle(R.string.app_name);

		builder.setCancelable(true);
		builder.setMessage(txt);

		// Runs for a user dismiss, an outside tap, back, and the dismiss() from ToastMessageBox's
		// timeout, so each of these ends the caller's wait.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog) {
				mMessageBoxIsOpen = false; finish();
		    }
		});

		mMsgBoxAlert=builder.create();
		mMsgBoxAlert.setCanceledOnTouchOutside(true);
		mMsgBoxAlert.show();
		App.fixDlgStyle(mMsgBoxAlert);
	}

	/**
	 * Radio-list chooser; mMsgBoxRet tracks the selection while the dialog is open and OK simply
	 * keeps it.
	 */
	public final void ShowKeepChoiceMsgBox(final String txt, final List<String> lines, final boolean cancelable) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.mipmap.ic_launcher);

		// Starts at 1 to match the initial selection of the first option, so OK without touching
		// the list returns 1.
		mMsgBoxRet = 1;

		// title/message
		final TextView titleView = new TextView(this);
		titleView.setPadding(20, 10, 20, 10);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(20);
        titleView.setTextColor(Color.BLACK);
        titleView.setText(txt);
        builder.setCustomTitle(titleView);

		// choice list
		builder.setSingleChoiceItems(lines.toArray(new String[lines.size()])
				, 0 // initial selection
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mMsgBoxRet = 1 + which; // first option is 1
					}
				}
		);

		// Non-cancelable boxes get no Cancel button and ignore back, so only OK ends them.
		if (cancelable)
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mMsgBoxRet = lines.size() + 1; // one past the last option means canceled
					mMessageBoxIsOpen = false;
					mMsgBoxAlert.dismiss();
					finish();
				}
			});
		else
			builder.setCancelable(false);

		// Back on a cancelable box lands here and gives the same value as the Cancel button; with
		// 2 options that is 3.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
					mMsgBoxRet = lines.size() + 1; // one past the last option means canceled
					mMessageBoxIsOpen = false;
					mMsgBoxAlert.dismiss();
					finish();
			}
		});


		// OK leaves mMsgBoxRet at the last selection.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mMessageBoxIsOpen = false;
				mMsgBoxAlert.dismiss();
				finish();
			}
		});

		mMsgBoxAlert=builder.create();
        mMsgBoxAlert.show();
		App.fixDlgStyle(mMsgBoxAlert);

	}

	/**
	 * Not cancelable; PleaseWaitMessageBox returns 1 for OK and 2 for Cancel.
	 */
	public final void ShowPleaseWaitMsgBox(String txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setCancelable(false);
        builder.setMessage(txt);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
				mMsgBoxRet = 1;
				mMessageBoxIsOpen = false;
				mMsgBoxAlert.dismiss();
				finish();
			} });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mMsgBoxRet = 2;
				mMessageBoxIsOpen = false;
				mMsgBoxAlert.dismiss();
				finish();
			} });

		mMsgBoxAlert=builder.create();
        mMsgBoxAlert.show();
		App.fixDlgStyle(mMsgBoxAlert);
	}

	/**
	 * Posts v as a form body to the log endpoint (a null v sends a GET instead), with the phone
	 * number, access key and version code in the query and HTTP Basic credentials from App.
	 * Returns at once; the request runs on a new thread and its response is read but not used.
	 */
	public static void SendErrorMsgToNos(final String v) {
		new Thread(new Runnable() { // so that the actual http request is performed on a non-UI thread
			public void run() {
				String bufIn = "";
				HttpsURLConnection conn;
				int r = 0;

				int theStatusResponse = 0;
				// Loops until a body or any response status arrives; after a response the continue
				// re-checks this and exits, since theStatusResponse is then non-zero.
				while (bufIn.equals("") && theStatusResponse==0) {

					try {
						String theURL = "https://logs.example/get2clouds_logs/receive_logs.php?phonenumber=" + App.XMPPGlobals.getMyXmppPhoneNr();
						theURL = theURL + "&accesskey=" + App.XMPPGlobals.getMyAccesskey();
						theURL = theURL + "&vc=" + App.mVersionCode;
						URL url = new URL(theURL);

						conn = (HttpsURLConnection)url.openConnection();

						if(conn==null)
							throw new IOException("Not an HTTPS connection");

						String userPassword = App.GET2CLOUDS_LOGS_USERNAME + ":" + App.GET2CLOUDS_LOGS_PASSWORD;
						// Base64.DEFAULT appends a line break, which trim removes so the header
						// value stays on one line.
						String encoded = Base64.encodeToString(userPassword.getBytes(), Base64.DEFAULT).trim();
						conn.setRequestProperty("Authorization", "Basic " + encoded);

						conn.setAllowUserInteraction(false);
						conn.setInstanceFollowRedirects(true);
						// Seven-second connect and read timeouts bound each attempt; a timeout
						// arrives as an IOException and takes the retry path below.
						conn.setConnectTimeout(7000);
						conn.setReadTimeout(7000);

						// if v != null, assume POST
						if (v != null) {
							conn.setDoOutput(true);
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							conn.setRequestMethod("POST");

							// Opening the output stream sends the request, so this path needs no
							// explicit connect.
							OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
							try {
								out.write(v);
								out.flush();
							} finally {
								out.close();
							}
						} else {
							// GET needs an explicit connect
							conn.setRequestMethod("GET");
							conn.connect();
						}


						int status = conn.getResponseCode();
						theStatusResponse = status;

						if(status==200) {
							InputStreamReader inStream = new InputStreamReader(conn.getInputStream());
							BufferedReader buff = new BufferedReader(inStream, 8192);

							bufIn = "";
							String responseString;
							try {
								// Reading stops at end of stream or at the first empty line.
								while((responseString = buff.readLine()) != null && responseString.length() > 0) {
									bufIn += responseString + '\n';
								}
							} finally {
								buff.close();
							}
						}
						conn.disconnect();

						continue;
					}
					catch(IOException e) {
						// A null connection ends the thread without retrying.
						if ("Not an HTTPS connection".equals(e.getMessage()))
							return;

						// retry once after 3 sec.
						if (r==0) {
							// r marks the single retry as used, so a second failure ends the
							// thread.
							r=-1;
							try { Thread.sleep(3000); } catch (InterruptedException e1) { e1.printStackTrace(); }
						}
						else
							return;
					}
				}
			}
		}).start();
	}

}
