/*
 * Shared static progress state drives a short-lived activity that hosts a DoubleProgressDialog
 * with a primary and a secondary bar. Callers on any thread write the static fields through
 * showProgress, setMessage, stopProgress or cancelProgress. showProgress launches the activity
 * when no instance exists, or posts progressFromExtern to the main looper when one does.
 * progressFromExtern builds or updates the dialog from those fields, and finishes the activity on
 * a negative progress or on a cancel of a plain transfer. Dialog buttons and the back key write
 * the canceled, paused, resumed and hidden flags back into the same statics, where other classes
 * can read them.
 */
package com.misatix.android.get2clouds;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

public class ProgressActivity extends Activity {

    public static boolean mProgressCanceled = false;
    public static boolean mProgressPaused = false;
    public static boolean mProgressResumed = false;
    public static boolean mProgressHidden = false;

    /**
     * Counts are kept as long and scaled into int range only when drawn. A max of 0 gives an
     * indeterminate dialog, and a progress of -1 means stop.
     */
    public static long mMaxProgress      = 0;
    public static long mProgress         = 0;
    public static long mSecondaryMaxProgress    = 0;
    public static long mSecondaryProgress       = 0;

    public static String mMessage;

    public static boolean mIsPleaseWaitProgress = false;
    public static boolean mIsSyncContactsProgress = false;
    public static boolean mShowCancelButton = false;

    public static boolean mShowHideButton = false;

    public static boolean mShowPauseResumeButtons = false;

    /**
     * Volatile because waitUntilProgressIsEstablishedAndThenStopIt polls it from another thread
     * while the main thread creates and clears it.
     */
    public static volatile DoubleProgressDialog mProgressDlg = null;

    /**
     * Set in onCreate and cleared in onDestroy. While it is non-null, updates are posted straight
     * to the live activity instead of launching a new one.
     */
    public static ProgressActivity mThisInstance = null;

    /**
     * True from the moment showProgress fires the launch intent until onCreate runs, so repeated
     * calls in that window start only one activity.
     */
    public static volatile boolean starting = false;

    /**
     * Returns all shared state to a fresh run: no cancel, pause or hide flags, zero counts, an
     * empty message, and the cancel button enabled by default.
     */
    public static void reset(){
        mProgressCanceled = false;
        mProgressPaused = false;
        mProgressResumed = false;
        mProgressHidden = false;
        mMaxProgress = 0;
        mProgress = 0;
        mSecondaryMaxProgress = 0;
        mSecondaryProgress = 0;
        mMessage = "";
        mIsPleaseWaitProgress = false;
        mIsSyncContactsProgress = false;
        mShowCancelButton = true;
        mShowHideButton = false;
        mShowPauseResumeButtons = false;
    }

    /**
     * Runs on the main thread, posted by updateProgress, and mirrors the static fields into the
     * dialog.
     */
    public Runnable progressFromExtern = new Runnable() {
        @Override
        public void run() {

            // A negative progress, as sent by stopProgress, ends the activity, and onDestroy then
            // dismisses the dialog.
            if (mProgress < 0) {
                finish();
                return;
            }

            // A cancel closes only plain transfer dialogs; sync-contacts and please-wait dialogs
            // stay until they are stopped with -1.
            if (!mIsSyncContactsProgress && !mIsPleaseWaitProgress && mProgressCanceled) {
                finish();
                return;
            }
            int DivFac = 1;
            int DivFac2 = 1;

            // A shown dialog is thrown away when its indeterminate state no longer matches
            // mMaxProgress == 0, for example when a max-0 waiting phase turns into a sized
            // transfer. The block below then builds a new one.
            if(mProgressDlg != null){
                if ((mProgressDlg.isShowing()) && (mProgressDlg.isIndeterminate() != (mMaxProgress == 0))) {
                    try {
                        mProgressDlg.dismiss();
                    } catch (Exception e) {
                    }
                    mProgressDlg = null;
                }
            }

            // The title is chosen by mode, with sync contacts checked first. Back and outside
            // touches cannot cancel the dialog, so a cancel comes only through the button.
            if (mProgressDlg == null) {
                mProgressDlg = new DoubleProgressDialog(ProgressActivity.this, R.style.MyAlertDialogTheme);
                if(mIsSyncContactsProgress){
                    mProgressDlg.setTitle(R.string.pleaseWaitWhileUpdatingContacts);
                }
                else if(mIsPleaseWaitProgress) {
                    mProgressDlg.setTitle(R.string.pleaseWait);
                }
                else{
                    mProgressDlg.setTitle(R.string.fileTransferProgress);
                }
                mProgressDlg.setCancelable(false);
                mProgressDlg.setCanceledOnTouchOutside(false);
                // Both the cancel listener and the negative button mark the run canceled and close
                // the activity.
                if(mShowCancelButton) {
                    mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlgInterface) {
                            mProgressCanceled = true;
                            finish();
                        }
                    });
                    mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, ProgressActivity.this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                            mProgressCanceled = true;
                            finish();
                        }
                    });
                }
            }
            // The hide button closes the dialog while work continues. mProgressHidden then makes
            // showProgress return early until reshowHiddenProgress clears it.
            if(mShowHideButton && !App.mOmegaFileTransferIsRunning){
                mProgressDlg.setButton(DialogInterface.BUTTON_POSITIVE, ProgressActivity.this.getString(R.string.hideprogress), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        mProgressHidden = true;
                        finish();
                    }
                });
            }
            // A click while paused sets mProgressResumed, otherwise mProgressPaused. Neither flag
            // is cleared here.
            if(mShowPauseResumeButtons){
                mProgressDlg.setButton(DialogInterface.BUTTON_NEUTRAL, mProgressPaused ?  ProgressActivity.this.getString(R.string.resume) : ProgressActivity.this.getString(R.string.pause), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        if(mProgressPaused){
                            mProgressResumed = true;
                        }
                        else{
                            mProgressPaused = true;
                        }
                    }
                });
            }
            // Once the dialog is shown, its button view exists, so the label is rewritten on it
            // directly to follow mProgressPaused.
            if(mShowPauseResumeButtons) {
                TextView button = mProgressDlg.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (button != null) {
                    if (mProgressPaused) {
                        button.setText(ProgressActivity.this.getString(R.string.resume));
                    } else {
                        button.setText(ProgressActivity.this.getString(R.string.pause));
                    }
                }
            }

            long max = mMaxProgress;
            long prog = mProgress;
            long max2 = mSecondaryMaxProgress;
            long prog2 = mSecondaryProgress;

            // scale values down until they fit into an int, remembering the divisor
            if(max > 0) {
                // Example: a max of 5,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647) once,
                // giving max 500,000,000 and DivFac 10. Progress is divided by the same factor,
                // and the factor goes to the dialog together with the max.
                while (max > Integer.MAX_VALUE) {
                    max /= 10;
                    DivFac *= 10;
                }
                if(prog > 0) {
                    prog /= DivFac;
                }
            }
            if(max2 > 0) {
                while (max2 > Integer.MAX_VALUE) {
                    max2 /= 10;
                    DivFac2 *= 10;
                }
                if(prog2 > 0) {
                    prog2 /= DivFac2;
                }
            }
            // Compared with the scaled value, so the max is reset only when it changes. Before the
            // first show, both maxima are applied again below.
            if (mProgressDlg.getMax() != max) {
                mProgressDlg.setMax((int) max, DivFac);
            }
            if (mProgressDlg.getSecondaryMax() != max2) {
                mProgressDlg.setSecondaryMax((int) max2, DivFac2);
            }
            mProgressDlg.setProgress((int) prog);
            mProgressDlg.setSecondaryProgress((int) prog2);
            if(mMessage != ""){
                mProgressDlg.setMessage(mMessage);
            }
            // On first display, the maxima are set, show() is attempted, and App.fixDlgStyle
            // adjusts the dialog.
            if (!mProgressDlg.isShowing()) {
                mProgressDlg.setMax((int) max, DivFac);
                mProgressDlg.setSecondaryMax((int) max2, DivFac2);
                try {
                    mProgressDlg.show();
                } catch (Exception e) {
                }
                App.fixDlgStyle(mProgressDlg);
            }
        }
    };

    /**
     * Callable from any thread, because the refresh is posted to the main looper, where the dialog
     * is touched.
     */
    public void updateProgress(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(progressFromExtern);
    }

    /*can be called from other classes to show progress dialog
    this will start the extern activity if not started
    or update its display*/
    public static void showSyncContactsProgress() {
        // A hidden progress stays hidden. Otherwise the dialog switches to sync-contacts mode with
        // no cancel or hide button and an indeterminate bar (max 0).
        if (mProgressHidden) {
            return;
        }

        mIsPleaseWaitProgress = false;
        mIsSyncContactsProgress = true;
        mShowCancelButton = false;
        mShowHideButton = false;

        showProgress(0, 0);
    }
    public static void stopSyncContactsProgress() {
        if (mProgressHidden) {
            return;
        }
        // Sends -1, which finishes the activity on its next refresh.
        showProgress(-1, 0);
    }

    /**
     * Sleeps the calling thread: it waits up to about 2 s (10 × 200 ms) for the dialog to appear,
     * requests a stop, then waits with no limit until onDestroy clears mProgressDlg.
     */
    public static void waitUntilProgressIsEstablishedAndThenStopIt() {
        if (mProgressHidden || mProgressCanceled)
            return;
        int counter = 0;
        while(ProgressActivity.mProgressDlg == null && counter++ < 10){
            try {Thread.sleep(200);} catch (InterruptedException e) {/*do nothing*/}
        }
        ProgressActivity.stopProgress();
        while(ProgressActivity.mProgressDlg != null){
            try {Thread.sleep(200);} catch (InterruptedException e) {/*do nothing*/}
        }
    }
    public static void stopProgress() {
            // Skipped when hidden or already at -1, so repeated stops start no further waiting
            // threads.
            if (mProgressHidden || mProgress == -1) {
            return;
        }

        showProgress(-1, 0);
    }

    /**
     * The secondary values are stored before the primary call, so the pause check and the refresh
     * see them. The hide button is offered only during a file transfer with neither an omega
     * transfer nor a sync running.
     */
    public static void showProgress(long progress, long maxProgress, long progress2, long maxProgress2) {
        mShowCancelButton = true;

        if(App.mFileTransferIsRunning && !App.mOmegaFileTransferIsRunning && !App.mSyncIsRunning) {
            mShowHideButton = true;
        }

        mSecondaryProgress = progress2;
        mSecondaryMaxProgress = maxProgress2;
        showProgress(progress, maxProgress);
    }

    /*can be called from other classes to show progress dialog
    this will start the extern activity if not started
    or update its display*/
    public static void showProgress(long progress, long maxProgress, boolean showCancelButton) {
        mShowCancelButton = showCancelButton;

        // Same hide rule as the two-bar variant, but only for a determinate bar (maxProgress > 0).
        if(App.mFileTransferIsRunning && !App.mOmegaFileTransferIsRunning && !App.mSyncIsRunning && maxProgress > 0) {
            mShowHideButton = true;
        }

        showProgress(progress, maxProgress);
    }

    public static void showProgress(final long progress, final long maxProgress) {

        mProgress = progress;
        mMaxProgress = maxProgress;

        // Pause and resume appear once either max exceeds 20 × 1024 × 1024 = 20,971,520. Only
        // reset turns them off again.
        if(mMaxProgress > 1024*1024*20 || mSecondaryMaxProgress > 1024*1024*20){
            mShowPauseResumeButtons = true;
        }

        // The job pool viewer is refreshed even when the dialog is hidden.
        FileTransferActivity viewer = App.mJobPool.viewer;
        if(viewer != null){
            viewer.updateJobPool();
        }

        if(mProgressHidden){
            return;
        }

        // With a live instance, the update is posted directly. A stop (-1) before the activity
        // exists launches nothing; a background thread waits up to 5 s (25 × 200 ms) for onCreate
        // and then posts the update so the activity can finish.
        if(mThisInstance != null || mProgress == -1) {

            if (mThisInstance != null) {
                mThisInstance.updateProgress();
                return;
            }

            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 25;
                    while (mThisInstance == null && count-- > 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {/*do nothing*/}
                    }
                    ProgressActivity instance = mThisInstance;
                    if (instance != null) {
                        instance.updateProgress();
                    }
                }
            }, "SyncAndConnectThread");
            thread.start();
        }
        else{
            boolean launch;
            // Test-and-set under the class lock, so only one caller launches; onCreate clears
            // starting again.
            synchronized (ProgressActivity.class) {
                launch = !starting;
                starting = true;
            }
            if(launch) {
                Intent intent = new Intent(App.getContext(), ProgressActivity.class);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getContext().startActivity(intent);
            }
        }
    }

    public static void setMessage(String message) {

        // Stored for dialogs built later and pushed at once to an existing one. An empty message
        // leaves the dialog text as it is.
        mMessage = message;

        if(message != "" && mProgressDlg != null){
            mProgressDlg.setMessage(message);
        }
    }

    /**
     * Clears the hidden flag and, if no dialog exists, replays the last stored values through the
     * two-bar showProgress, which relaunches or refreshes the activity.
     */
    public static void reshowHiddenProgress(){
        mProgressHidden = false;
        if(mProgressDlg == null){
            showProgress(mProgress, mMaxProgress, mSecondaryProgress, mSecondaryMaxProgress);
        }
    }

    public static void cancelProgress() {
        // Only sets the flag and refreshes. The next progressFromExtern run finishes a plain
        // transfer dialog, while other modes keep showing.
        mProgressCanceled = true;
        ProgressActivity instance = mThisInstance;
        if (instance != null) {
            instance.updateProgress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this instance as the target for later updates, releases the launch guard, and
        // draws the dialog from the current state.
        mThisInstance = this;
        starting = false;

        updateProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing mProgressDlg is what waitUntilProgressIsEstablishedAndThenStopIt waits for. If
        // the dialog is already null, the exception is caught and ignored.
        mThisInstance = null;
        try{
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
        catch (Exception e){}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back marks the run canceled and dismisses the dialog. The key then goes on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mProgressCanceled = true;
            try{
                mProgressDlg.dismiss();
            }
            catch (Exception e){}
        }

        return super.onKeyDown(keyCode, event);
    }


}
